// Slot ad selector of the stand-in server: the ad service has no ads to fill the slots with.
var adSelector = (function () {
  function Selector() {
    this.state = { shown: {} };
    this.enabled = {};
  }
  Selector.prototype.getAdList = function () { return []; };
  Selector.prototype.enableAd = function (id) { this.enabled[id] = true; };
  Selector.prototype.getAd = function (params) {
    return { id: null, currentState: JSON.stringify(this.state) };
  };
  Selector.prototype.didShowAdForSlot = function (id, slot) {
    this.state.shown[slot] = (this.state.shown[slot] || 0) + 1;
  };
  Selector.prototype.didNotShowAdForSlot = function (id, slot) {};
  Selector.prototype.getState = function () { return JSON.stringify(this.state); };
  Selector.prototype.setState = function (state) { this.state = JSON.parse(state); };
  var instance = new Selector();
  return { getInstance: function () { return instance; } };
})();
