/*
 * Hosts one MraidWebViewWrapper at a time and loads the ad's index.html from disk into its
 * WebView. configure first disposes any earlier page, then wires the new wrapper to the current
 * AdManager's global parameters, request queue and analytics. didAppear and didDisappear tell the
 * page about its visibility, and didAppear also reports a slot flight's display once. dispose
 * removes and destroys the WebView.
 */
package fi.selbenix.ads

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Shows an ad's page. When it comes into view it tells the page (mraid viewableChange) and, for a
 * slot ad, the selector that the ad was shown.
 */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var wrapper: MraidWebViewWrapper? = null
    private var flight: SlotAdFlight? = null
    private var onInteractionHandler: (() -> Unit)? = null

    fun configure(ad: Ad, onInteractionHandler: (() -> Unit)?) {
        dispose()
        this.onInteractionHandler = onInteractionHandler
        // With no AdManager created, the wrapper gets null parameters, queue and logger, so the
        // page runs without shared parameters, native requests or analytics.
        val adManager = AdManager.currentInstance()
        val newWrapper = MraidWebViewWrapper(
            context, adManager?.globalParameters, adManager?.nativeRequestQueue, false, adManager, ad.identifier
        )
        newWrapper.webView.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(newWrapper.webView)
        newWrapper.webView.loadUrl(ad.indexFile.toURI().toString())
        wrapper = newWrapper
    }

    fun configure(flight: SlotAdFlight, onInteractionHandler: (() -> Unit)?) {
        configure(flight.ad, onInteractionHandler)
        // The flight is set after configure, because configure's dispose clears it.
        this.flight = flight
    }

    fun didAppear() {
        wrapper?.evaluateJavascript("window.richie && richie.sdk.setViewable(true)")
        flight?.let { AdManager.currentInstance()?.flightDidDisplay(it) }
    }

    fun didDisappear() {
        wrapper?.evaluateJavascript("window.richie && richie.sdk.setViewable(false)")
    }

    fun dispose() {
        wrapper?.let {
            removeView(it.webView)
            it.dispose()
        }
        wrapper = null
        flight = null
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN triggers the handler, so one tap calls it once, and the event still
        // reaches the WebView.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) onInteractionHandler?.invoke()
        return super.dispatchTouchEvent(event)
    }
}
