// MRAID and richie page API: each call posts a message to the app's bridge (RichieAndroidMraidJSI).
(function () {
  if (window.richie && window.richie.sdk) { return; }
  var callbacks = {};
  var nextRequestIdentifier = 1;
  var listeners = {};
  var viewable = false;

  function post(base, message) {
    if (window.RichieAndroidMraidJSI) {
      window.RichieAndroidMraidJSI.postMessage(base, JSON.stringify(message || {}), "");
    }
  }
  function request(base, payload, callback) {
    var id = nextRequestIdentifier++;
    callbacks[id] = callback;
    post(base, { requestIdentifier: id, payload: payload });
  }
  function fire(event, argument) {
    (listeners[event] || []).forEach(function (listener) { listener(argument); });
  }

  window.mraid = {
    getVersion: function () { return "2.0"; },
    getState: function () { return "default"; },
    isViewable: function () { return viewable; },
    open: function (url) { post("mraid.open", { payload: { url: url } }); },
    playVideo: function (url) { post("mraid.playVideo", { payload: { data: url } }); },
    close: function () { post("richie.close"); },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
    }
  };

  window.richie = {
    sdk: {
      executeCallback: function (id, json) {
        var callback = callbacks[id];
        delete callbacks[id];
        if (callback) { callback(typeof json === "string" ? JSON.parse(json) : json); }
      },
      setViewable: function (isViewable) { viewable = isViewable; fire("viewableChange", isViewable); }
    },
    analyticsEvent: function (payload) { post("richie.analyticsevent", { payload: payload }); },
    triggerAnalyticsEvent: function (name, params) {
      post("richie.triggerAnalyticsEvent", { payload: { name: name, params: params || {} } });
    },
    submitForm: function (payload) { post("richie.submitForm", { payload: payload }); },
    enableSwipingInContainer: function () { post("richie.enableSwipingInContainer"); },
    disableSwipingInContainer: function () { post("richie.disableSwipingInContainer"); },
    close: function () { post("richie.close"); },
    setConsent: function (consent) { post("richie.setConsent", { payload: consent }); },
    openSignIn: function () { post("richie.openSignIn"); },
    setGlobalPersistedParameter: function (key, value, maxAge) {
      var payload = { key: key, value: value };
      if (maxAge) { payload["max-age"] = maxAge; }
      post("richie.setGlobalPersistedParameter", { payload: payload });
    },
    getGlobalPersistedParameter: function (key, callback) {
      request("richie.getGlobalPersistedParameter", { key: key }, function (result) { callback(result.value); });
    },
    nativeRequest: function (payload, callback) { request("richie.nativeRequest", payload, callback); },
    showToast: function (text) { post("richie.showToast", { payload: { text: text } }); }
  };
})();
