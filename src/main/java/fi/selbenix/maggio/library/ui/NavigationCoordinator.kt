/*
 * Routes requests for modal flows (privacy consent, welcome, paywall, registration, sign-in) to
 * optional presenters, and overlay fragments to the fragment presenter. Each presenter is
 * nullable, and a missing one turns the matching call into a no-op, a false result or an immediate
 * callback. For sign-in and registration, an OAuth2 manager or a configured URL is tried before
 * the presenter. When a URL is used, the session type is saved in TemporaryObjectHolder before the
 * browser is opened. invalidate releases every presenter that is present.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context

import androidx.fragment.app.Fragment

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.login.authentication.OauthSessionType
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.ui.editions.EditionOpenerFragment
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

import kotlinx.coroutines.CoroutineScope

/**
 * Coordinates presenting modal views and overlay fragments.
 */
class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInViewPresenter: PurchaseFlowViewPresenter?,
    private val registerUserPresenter: PurchaseFlowViewPresenter?,
    private val paywallViewPresenter: PurchaseFlowViewPresenter?,
    private val iapPaywallViewPresenter: PurchaseFlowViewPresenter?,
    private val presenterFactory: PurchaseFlowViewPresenterFactory?,
    private val fragmentPresenter: FragmentPresenter,
    private val userProfile: UserProfile,
    private val oAuth2LoginManager: OAuth2LoginManager?,
    private val context: Context,
    private val scope: CoroutineScope,
) : PaywallViewPresenter {
    fun closeFragment(fragment: Fragment) {
        fragmentPresenter.closeFragment(fragment)
    }

    fun closePushNotificationSettingsUI() {
        fragmentPresenter.popFragment()
    }

    /**
     * Only the edition paywall presenter is checked; the IAP paywall presenter does not affect
     * this value.
     */
    val canDisplayPaywall: Boolean
        get() = paywallViewPresenter != null

    /**
     * The authentication URL from the app config is not part of this check.
     */
    val canDisplaySignIn: Boolean
        get() = signInViewPresenter != null || oAuth2LoginManager != null

    /**
     * The welcome presenter is invalidated, while the four purchase-flow presenters are disposed.
     */
    fun invalidate() {
        welcomeViewPresenter?.invalidate()
        signInViewPresenter?.dispose(true)
        registerUserPresenter?.dispose(true)
        paywallViewPresenter?.dispose(true)
        iapPaywallViewPresenter?.dispose(true)
    }

    fun openIssueBookmark(openingInfo: EditionOpeningInfo) {
        val fragment = EditionOpenerFragment.create(openingInfo)
        // The tag string identifies the fragment within the fragment presenter.
        fragmentPresenter.presentFragmentAsOverlay(fragment, "EditionOpenerFragment")
    }

    fun openSettingsDevelopmentScreen() {
        val fragment = SettingsDevelopmentScreenFragment()
        fragmentPresenter.presentFragmentAsOverlay(fragment, "SettingsDevelopmentScreenFragment")
    }

    fun showIapPaywallView(params: Map<String, String>) {
        val presenterContext = PurchaseFlowViewPresenter.InjectionContextDefault(params)
        // If there is no IAP paywall presenter, the request is dropped.
        iapPaywallViewPresenter?.presentView(injectionContext = presenterContext)
    }

    fun showModalPrivacyPolicyFragmentIfNeeded(callback: () -> Unit) {
        // With no privacy policy presenter, the elvis branch runs the callback at once, so the
        // caller's flow continues; otherwise the presenter receives the callback.
        privacyPolicyPresenter?.opportuneTimeToDisplayConsentDialog(callback) ?: callback()
    }

    fun showModalWelcomeViewIfNeeded(callback: () -> Unit) {
        // The same fallback applies here: with no welcome presenter, the callback runs directly.
        welcomeViewPresenter?.opportuneTimeToDisplayWelcomeView(callback) ?: callback()
    }

    override fun showPaywallViewIfNeeded(
        edition: Edition?,
        params: Map<String, String>,
        completable: RequestCompletable?,
    ) {
        // If there is no paywall presenter, the completable is never completed by this call.
        val presenterContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition, params)
        paywallViewPresenter?.presentView(injectionContext = presenterContext, requestCompletable = completable)
    }

    /**
     * Returns true only when the presenter matching the asset exists and presentView was called.
     * For example, SignInScreen with no sign-in presenter returns false, even when an OAuth2
     * manager is set. The contexts built here carry the edition but no params.
     */
    fun showPaywallWithInitialAsset(edition: Edition?, assetPackHtmlFile: AssetPackHtmlFile): Boolean {
        return when (assetPackHtmlFile) {
            AssetPackHtmlFile.PaywallScreen -> {
                val presenterContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition)
                if (paywallViewPresenter != null) {
                    paywallViewPresenter.presentView(injectionContext = presenterContext)
                    true
                } else {
                    false
                }
            }

            AssetPackHtmlFile.Register -> {
                val presenterContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition)
                if (registerUserPresenter != null) {
                    registerUserPresenter.presentView(injectionContext = presenterContext)
                    true
                } else {
                    false
                }
            }

            AssetPackHtmlFile.SignInScreen -> {
                val presenterContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition)
                if (signInViewPresenter != null) {
                    signInViewPresenter.presentView(injectionContext = presenterContext)
                    true
                } else {
                    false
                }
            }

            else -> {
                // Every other asset kind is logged and reported as not shown.
                Log.error("Unsupported asset pack html file: $assetPackHtmlFile")
                false
            }
        }
    }

    /**
     * The generated Java overload lets callers omit the article context.
     */
    @JvmOverloads
    fun showModalRegisterUserView(params: Map<String, String>, articleContext: ArticleContext? = null) {
        // A configured registration URL takes precedence over the presenter, and params and
        // articleContext are unused on that path.
        val registration = userProfile.appConfig?.registrationUrl
        if (registration != null) {
            // The REGISTRATION session type is stored under the "OauthSessionType" key before the
            // URL is opened.
            TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.REGISTRATION)
            CommonIntentLauncher.openUrl(registration, context)
            return
        }

        // With neither a URL nor a presenter, the call does nothing.
        if (registerUserPresenter != null) {
            val presenterContext = PurchaseFlowViewPresenter.InjectionContextDefault(params)
            registerUserPresenter.presentView(articleContext, presenterContext)
        }
    }

    @JvmOverloads
    fun showModalSignInView(
        params: Map<String, String>,
        articleContext: ArticleContext? = null,
    ) {
        // This path carries no edition and no completable.
        val presenterContext = PurchaseFlowViewPresenter.InjectionContextDefault(params)
        showModalSignInView(presenterContext, null, articleContext)
    }

    fun showModalSignInView(
        edition: Edition?,
        params: Map<String, String>,
        completable: RequestCompletable? = null,
        articleContext: ArticleContext? = null,
    ) {
        // The edition and params are wrapped so the presenter receives the edition context.
        val presenterContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition, params)
        showModalSignInView(presenterContext, completable, articleContext)
    }

    /**
     * Order of precedence is the OAuth2 manager, then the configured authentication URL, then the
     * sign-in presenter. The completable completes when the OAuth2 sign-in ends or the presenter's
     * view closes; the article context reaches only the presenter. With none of the three
     * available, the call does nothing.
     */
    private fun showModalSignInView(
        injectionContext: PurchaseFlowViewPresenter.InjectionContext,
        completable: RequestCompletable? = null,
        articleContext: ArticleContext? = null,
    ) {
        // Copying to a local variable keeps the null check and the call on the same reference.
        val oAuth2LoginManager = this.oAuth2LoginManager
        val authentication = userProfile.appConfig?.authenticationUrl
        if (oAuth2LoginManager != null) {
            // invokeOnCompletion fires when the login job finishes, fails or is cancelled, so the
            // completable completes in all three cases.
            oAuth2LoginManager.login(context).invokeOnCompletion { completable?.complete() }
        } else if (authentication != null) {
            // The LOGIN session type is stored under the same key that registration uses, so the
            // most recent flow's value is the one held.
            TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.LOGIN)
            CommonIntentLauncher.openUrl(authentication, context)
        } else if (signInViewPresenter != null) {
            signInViewPresenter.presentView(articleContext, injectionContext, completable)
        }
    }

    fun showPrivacyPolicyFragment() {
        // If there is no privacy policy presenter, this does nothing.
        privacyPolicyPresenter?.showPrivacyPolicy()
    }

    fun showPushNotificationSettingsUI() {
        val fragment = PushNotificationSettingsFragment.newInstance()
        // This tag differs in style from the class-name tags used above, so any lookup by tag has
        // to use this exact string.
        fragmentPresenter.presentFragmentAsOverlay(fragment, "push notification settings")
    }

    fun showViewFromAsset(assetName: String) {
        // The factory or its result may be null; in either case no view is shown. The
        // coordinator's scope is passed to the created presenter.
        presenterFactory?.presenterFromAsset(
            assetName = assetName,
            scope = scope,
        )?.presentView()
    }
}
