package fi.selbenix.maggio.library.ads

import android.content.Context
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.googleads.GoogleAdViewProvider
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.banner.NewsBannerAd

/**
 * A banner ad of a section front. It reports its height in pixels whenever it changes, so the list
 * can make room for the ad.
 */
class BannerAdView(context: Context, private val container: AdViewContainer) : FrameLayout(context) {
    private var heightChangeListener: ((Int) -> Unit)? = null

    init {
        container.getView()?.let { addView(it) }
    }

    fun setHeightChangeListener(listener: ((Int) -> Unit)?) {
        heightChangeListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (h != oldh) {
            heightChangeListener?.invoke(h)
        }
    }

    fun didAppear() = container.didAppear()

    /** Asks for the ad and shows it once it has loaded; with no fill the view stays empty. */
    fun load() = container.load { container.getView()?.takeIf { it.parent == null }?.let { addView(it) } }

    fun didDisappear() = container.didDisappear()

    fun dispose() {
        heightChangeListener = null
        container.dispose()
    }
}

/**
 * The banner views of one section front, by banner id.
 */
class FrontSectionBannerAdStorage {
    private val views = mutableMapOf<String, BannerAdView>()

    val all: Collection<BannerAdView>
        get() = views.values

    operator fun get(id: String): BannerAdView? = views[id]

    operator fun set(id: String, view: BannerAdView) {
        views[id] = view
    }

    fun clear() = views.clear()
}

/**
 * Makes and keeps the banner views of a section front; ads rotate only while the front is shown.
 */
class FrontSectionBannerAdViewProvider(
    private val context: Context,
    private val adViewFactory: (adProvider: String, adData: String) -> AdViewContainer?,
    val bannerAdViews: FrontSectionBannerAdStorage,
) {
    private var adsAreVisible = false

    /**
     * Starts loading the ads of banners that have no view yet.
     */
    fun preloadAds(banners: List<NewsBannerAd>) {
        banners.forEach { bannerViewForBanner(it) }
    }

    /**
     * Null for a banner without provider or data, or when its provider makes no view (no fill).
     */
    fun bannerViewForBanner(banner: NewsBannerAd): BannerAdView? {
        bannerAdViews[banner.id]?.let { return it }
        val provider = banner.adProvider ?: return null
        val data = banner.adData ?: return null
        val container = adViewFactory(provider, data) ?: return null
        val view = BannerAdView(context, container)
        bannerAdViews[banner.id] = view
        // A shown front asks at once; a hidden one only prepares the view until it is shown.
        if (adsAreVisible) { view.load(); view.didAppear() } else container.preload { }
        return view
    }

    fun setAdsAreVisible(visible: Boolean) {
        adsAreVisible = visible
        bannerAdViews.all.forEach { if (visible) { it.load(); it.didAppear() } else it.didDisappear() }
    }

    fun invalidate() {
        bannerAdViews.all.forEach { it.dispose() }
        bannerAdViews.clear()
    }

    /**
     * Like invalidate, but no height change is reported while the views go.
     */
    fun invalidateWithoutResizeCallbacks() {
        bannerAdViews.all.forEach { it.setHeightChangeListener(null) }
        invalidate()
    }
}

/**
 * The ad network plug-ins of the app, by provider id ("google", …).
 */
class AdViewProviderRegistry(private val providers: List<AdViewProvider>) {
    fun createAdView(adProvider: String, adData: String, width: Int, height: Int): AdViewContainer? =
        providers.firstOrNull { it.id == adProvider }?.createAdView(adData, width, height)
}

/**
 * Registers the ad network plug-ins that the app includes, with the user's consent strings.
 */
fun configureBannerAdProviders(appConfig: AppConfig, privacyPolicyConsent: PrivacyPolicyConsentInterface?, context: Context) {
    val providers = mutableListOf<AdViewProvider>()
    if (Dependencies.INSTANCE.getHasGoogleAds()) {
        providers.add(GoogleAdViewProvider(GoogleAdViewProvider.AD_PROVIDER_ID))
    }
    providers.forEach { provider ->
        provider.context = context.applicationContext
        provider.iabConsentString = privacyPolicyConsent?.iabString
        provider.usPrivacyConsentString = privacyPolicyConsent?.usString
    }
    Provider.async?.adViewProviderRegistry = AdViewProviderRegistry(providers)
}
