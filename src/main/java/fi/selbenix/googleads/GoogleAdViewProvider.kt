/*
 * Turns a JSON ad configuration into a Google Ad Manager banner wrapped in the app's
 * AdViewContainer interface, and passes consent strings on to where the ad code can read them.
 * createAdView parses the settings and picks the first size alternative whose width range fits the
 * given width. It then builds a GoogleAdView, which creates the AdManagerAdView on demand,
 * requests an ad and reports success through a stored callback from its AdListener hooks. Consent
 * updates only take effect once a context is present, so setting the context replays any strings
 * that were set earlier.
 */
package fi.selbenix.googleads

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.AndroidVersionUtils
import kotlin.properties.Delegates

class GoogleAdViewProvider(value: String) : AdViewProvider {
    override val id = AD_PROVIDER_ID

    /**
     * Stored consent is replayed only when the context goes from null to non-null; swapping one
     * context for another does not replay it, because the setters below already ran with a context
     * in place.
     */
    override var context: Context? by Delegates.observable(null) { _, old, new ->
        if (new != null && old == null) {
            iabConsentString?.let { updateGdprSettings(it) }
            usPrivacyConsentString?.let { updateUsPrivacySettings(it) }
        }
    }

    /**
     * Every assignment is forwarded, including null. Without a context the update is dropped here
     * and replayed when the context arrives.
     */
    override var iabConsentString: String? by Delegates.observable(null) { _, _, newValue ->
        updateGdprSettings(newValue)
    }

    override var usPrivacyConsentString: String? by Delegates.observable(null) { _, _, newValue ->
        updateUsPrivacySettings(newValue)
    }

    private fun updateGdprSettings(consentString: String?) {
        val context = this.context ?: return
        AnalyticsUtils.setIabConsentString(context, consentString)
    }

    private fun updateUsPrivacySettings(consentString: String?) {
        val context = this.context ?: return
        AndroidVersionUtils.legacyPreferences(context)
            .edit()
            .apply {
                // A null string removes the key rather than storing an empty value, so no stale US
                // privacy string stays behind.
                if (consentString != null) {
                    putString("IABUSPrivacy_String", consentString)
                } else {
                    remove("IABUSPrivacy_String")
                }
            }
            .apply()
    }

    data class GoogleAdViewSettings(
        @SerializedName("alternatives") val alternatives: List<GoogleAdViewSizeAlternative>,
    )

    data class GoogleAdViewSizeAlternative(
        @SerializedName("ad_unit_id") val adUnitId: String,
        @SerializedName("manual_impression_counting") val manualImpressionCounting: Boolean?,
        @SerializedName("custom_targeting") val customTargeting: Map<String, String>?,
        @SerializedName("category_exclusions") val categoryExclusions: List<String>?,
        @SerializedName("keywords") val keywords: List<String>?,
        @SerializedName("min_width") val minWidth: Int?,
        @SerializedName("max_width") val maxWidth: Int?,
        @SerializedName("valid_ad_sizes") val validAdSizes: List<IntSize>,
    )

    override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? {
        val context = context ?: return null

        return try {
            val gson = Gson()
            // Any parse failure, or an exception caused by a missing list below, ends in the
            // catch, which returns null instead of throwing to the caller.
            val settings = gson.fromJson(adData, GoogleAdViewSettings::class.java)
            // Example: for width 360, an alternative with minWidth 320 and no maxWidth matches,
            // while one with maxWidth 300 is skipped. Only the first match is used, so the order
            // in the JSON sets priority. If nothing matches, the method returns null and no view
            // is built.
            val size = settings.alternatives
                // Keep alternatives whose width range contains the content width;
                // a missing bound leaves that side of the range open.
                .filter {
                    (it.maxWidth ?: Int.MAX_VALUE) >= width &&
                            (it.minWidth ?: Int.MIN_VALUE) <= width
                }
                .firstOrNull() ?: return null

            val adUnitId = size.adUnitId
            val manualImpressionCounting = size.manualImpressionCounting ?: false
            // Example: valid sizes 300x250 and 728x90 with width 360 keep only 300x250. If every
            // size is dropped, an empty array is passed on.
            val adSizes = size.validAdSizes
                .map { AdSize(it.width, it.height) }
                // Filter out ad sizes that are too large to fit the content.
                .filter {
                    it.width <= width
                }

            GoogleAdView(
                context = context,
                adUnitId = adUnitId,
                manualImpressionCounting = manualImpressionCounting,
                customTargeting = size.customTargeting,
                categoryExclusions = size.categoryExclusions,
                keywords = size.keywords,
                validAdSizes = adSizes.toTypedArray(),
            )
        } catch (ex: Exception) {
            Log.error("Error parsing ad settings: $ex")
            null
        }
    }

    /**
     * One banner slot that moves from no view, to a created view, to loaded. Dispose resets it to
     * the start, so a later load builds a fresh view.
     */
    class GoogleAdView(
        private val context: Context,
        private val adUnitId: String,
        private val manualImpressionCounting: Boolean,
        private val customTargeting: Map<String, String>?,
        private val categoryExclusions: List<String>?,
        private val keywords: List<String>?,
        private val validAdSizes: Array<AdSize>,
    ) : AdViewContainer, AdListener() {
        private var nativeAdView: AdManagerAdView? = null
        private var isAdLoaded: Boolean = false
        /**
         * Holds a single pending callback. A second loadAd before the first completes replaces it,
         * and only the latest one is invoked.
         */
        private var callback: (() -> Unit)? = null

        private fun createGoogleBannerAdView() {
            // This guard keeps repeated preload and load calls from creating a second
            // AdManagerAdView.
            if (nativeAdView != null) {
                return
            }
            nativeAdView = AdManagerAdView(context).also {
                it.adUnitId = adUnitId
                it.setAdSizes(*validAdSizes)
                it.isManualImpressionsEnabled = manualImpressionCounting
                it.appEventListener
                it.adListener = this
            }
        }

        private fun getLoadRequestWithNonPersonalizedAds(): AdManagerAdRequest {
            val extras = Bundle().apply {
                // The "npa" extra set to "1" asks for non-personalized ads on every request.
                putString("npa", "1")
            }
            return AdManagerAdRequest.Builder()
                .addNetworkExtrasBundle(extras)
                .also { builder ->
                    customTargeting?.forEach {
                        builder.addCustomTargeting(it.key, it.value)
                    }
                    categoryExclusions?.forEach {
                        builder.addCategoryExclusion(it)
                    }
                    keywords?.forEach {
                        builder.addKeyword(it)
                    }
                }
                .build()
        }

        private fun loadAd(callback: () -> Unit) {
            // Once an ad is loaded, callers are answered at once without a new request.
            if (isAdLoaded) {
                callback.invoke()
            } else {
                this.callback = callback
                // If loading fails, onAdFailedToLoad only logs, so the stored callback waits until
                // a later load succeeds.
                nativeAdView?.loadAd(getLoadRequestWithNonPersonalizedAds())
            }
        }

        private fun onGoogleAdLoaded() {
            nativeAdView?.let { adView ->
                val width = adView.adSize?.let {
                    Helpers.convertDpToPixels(adView.context, it.width.toFloat()).toInt()
                } ?: FrameLayout.LayoutParams.WRAP_CONTENT
                val height = adView.adSize?.let {
                    Helpers.convertDpToPixels(adView.context, it.height.toFloat()).toInt()
                } ?: FrameLayout.LayoutParams.WRAP_CONTENT
                adView.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            }
            // isAdLoaded is set before the callback runs, so a getView call made inside the
            // callback returns the view.
            isAdLoaded = true
            callback?.invoke()
            callback = null
        }

        // AdListener

        override fun onAdLoaded() {
            onGoogleAdLoaded()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            Log.warn("onAdFailedToLoad - error: $error")
        }

        // AdViewContainer

        override fun preload(callback: () -> Unit) {
            createGoogleBannerAdView()
            // With automatic counting, preload only creates the view and the request waits for
            // load. With manual counting the ad is fetched early, because no impression is
            // recorded until didAppear.
            if (manualImpressionCounting) {
                loadAd(callback)
            }
        }

        override fun load(callback: () -> Unit) {
            createGoogleBannerAdView()
            loadAd(callback)
        }

        override fun getView(): View? {
            // Returns null until an ad has loaded, so callers never attach an empty banner.
            return if (isAdLoaded) {
                nativeAdView
            } else {
                null
            }
        }

        override fun didAppear() {
            if (manualImpressionCounting) {
                // An impression is reported here only under manual counting; otherwise the ad view
                // counts impressions itself.
                nativeAdView?.recordManualImpression()
            }
        }

        override fun didDisappear() {
            // Do nothing
        }

        override fun dispose() {
            // The view is destroyed before its reference is dropped. Clearing isAdLoaded makes
            // getView return null afterwards.
            nativeAdView?.destroy()
            isAdLoaded = false
            nativeAdView = null
        }
    }

    companion object {
        const val AD_PROVIDER_ID = "google"
    }
}

/** Lets ads shown in the web view be measured by the ads service. Must run on the main thread. */
public fun registerWebViewForGoogleAds(webView: WebView) {
    MobileAds.registerWebView(webView)
}
