/*
 * Chooses which show-on-launch screens from the user's app config to display, then shows them one
 * after another in the container. opportuneTimeToDisplayWelcomeView filters the configurations by
 * alwaysDisplay, by a shown flag kept in preferences, or by an in-memory set that lasts for the
 * process. presentNextViewIfAvailable then walks the list recursively. It skips screens whose
 * trigger script declines them or whose asset is missing. Closing a screen records it as shown and
 * moves to the next one, and the caller's callback runs once the list is used up. currentScreen
 * stops a second sequence from starting while one is on screen.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup

import androidx.core.content.edit

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.ShowOnLaunchConfiguration

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class WelcomeViewPresenter(
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) {

    companion object {
        private const val PREFS_KEY_SHOWN_VIEW_IDENTIFIER = "view_identifier_"
        private const val PREFS_KEY_TRIGGER_STATE_IDENTIFIER = "trigger_state_identifier_"
        private const val LEGACY_PREFS_KEY = "welcome_view_shown_once_key"

        /**
         * This set lives in the companion object, so it is shared by all instances and is emptied
         * only when the process ends.
         */
        private val shownConfigIdentifiersForCurrentSession = mutableSetOf<String>()

        fun preferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("welcome_view_prefs", Context.MODE_PRIVATE)
        }
    }

    class Screen(val screen: ShowOnLaunchConfiguration, val presenter: PurchaseFlowViewPresenter)

    /**
     * The callback is set when a sequence starts and cleared after it runs, so it fires at most
     * once per sequence.
     */
    private var closeCallback: (() -> Unit)? = null
    private var currentScreen: Screen? = null
    private var jsEngine: JavaScriptEngine? = null

    private fun close() {
        closeCallback?.invoke()
        closeCallback = null
    }

    private fun prefsKeyForIdentifier(identifier: String): String {
        return PREFS_KEY_SHOWN_VIEW_IDENTIFIER + identifier
    }

    private fun prefsKeyForTriggerState(identifier: String): String {
        return PREFS_KEY_TRIGGER_STATE_IDENTIFIER + identifier
    }

    /**
     * Each call handles the head of the list. The next step runs either at once when a screen is
     * skipped, or later from the interactor's close callback.
     */
    private fun presentNextViewIfAvailable(configurations: List<ShowOnLaunchConfiguration>) {
        val configuration = configurations.firstOrNull()
        if (configuration == null) {
            currentScreen = null
            close()
            return
        }

        // Only the first occurrence equal to this configuration is removed from the list.
        val remainingConfigurations = configurations - configuration

        // Configurations without triggerJs skip the script check and are always presented if their
        // asset exists.
        if (configuration.triggerJs != null && !shouldShowScreen(configuration)) {
            Log.debug { "Trigger JavaScript determined to not show screen: ${configuration.identifier}" }
            presentNextViewIfAvailable(remainingConfigurations)
            return
        }

        val assetPackHtmlFile = AssetPackHtmlFile.File(configuration.asset)
        // A skipped screen is not saved as shown, so it is tried again on the next launch check.
        if (htmlProvider.file(assetPackHtmlFile) == null) {
            Log.warn { "Asset not found for screen: $configuration" }
            presentNextViewIfAvailable(remainingConfigurations)
            return
        }

        val presenter = PurchaseFlowViewPresenter(
            htmlProvider,
            assetPackHtmlFile,
            containerView,
            paywall,
            paywallIapContext,
            legacyAccessInformation(),
            scope
        )

        // The sequence moves on only when this screen's flow closes: the screen is recorded first,
        // then the rest of the list is presented.
        presenter.listener =
            PurchaseFlowInteractor(
                presenter,
                purchaseManager,
                paywallIapContext,
                closeCallback = {
                    saveClosedScreen(configuration)
                    presentNextViewIfAvailable(remainingConfigurations)
                },
            )
        presenter.presentView()
        currentScreen = Screen(configuration, presenter)
    }

    private fun saveClosedScreen(configuration: ShowOnLaunchConfiguration) {
        shownConfigIdentifiersForCurrentSession.add(configuration.identifier)

        if (configuration.shouldPersistShownFlagInPreferences) {
            preferences.edit {
                putBoolean(prefsKeyForIdentifier(configuration.identifier), true)
            }
        }
    }

    private fun shouldShowScreen(configuration: ShowOnLaunchConfiguration): Boolean {
        val triggerJs = configuration.triggerJs ?: return false

        try {
            if (jsEngine == null) {
                jsEngine = JavaScriptEngine()
            }

            // With no token, put("token", null) adds nothing, so the script receives {}.
            val token = userProfile.distfreeToken
            val jwtPayload = token?.let { Jwt(it) }?.payloadJson
            val jsonPayloadObject = jwtPayload?.let { JSONObject(it) }
            // Escaped so the JSON can be embedded in a JavaScript string literal
            val jsonPayload = JSONObject().apply { put("token", jsonPayloadObject) }.toString()
                .replace("\\", "\\\\").replace("\"", "\\\"")

            // The state defaults to "{}" on the first run. Backslashes are escaped before quotes
            // so that the backslashes added for quotes are not doubled.
            val lastState = preferences.getString(prefsKeyForTriggerState(configuration.identifier), "{}")
                ?.replace("\\", "\\\\")?.replace("\"", "\\\"")
            // The script must define trigger(payload, state) and return an object like
            // {"shouldShow":true,"state":{"count":1}}. A missing key, a non-string result or a
            // script error all end in the catch block, which hides the screen.
            val result = jsEngine?.evaluate("$triggerJs\n JSON.stringify(trigger(JSON.parse(\"$jsonPayload\"), JSON.parse(\"${lastState}\")))")
            val jsonResult = JSONObject(result as String)

            val shouldShow = jsonResult.getBoolean("shouldShow")
            // The returned state is stored per identifier. With the example above, the next
            // evaluation receives {"count":1} as its second argument.
            val updatedState = jsonResult.get("state").toString()

            preferences.edit {
                putString(prefsKeyForTriggerState(configuration.identifier), updatedState)
            }

            return shouldShow
        } catch (exception: Exception) {
            Log.error(exception)
            RichieErrorReporting.sendErrorReport("Error processing launch screen trigger",
                "Context", mapOf("Exception class" to exception::class.java.name, "Exception message" to exception.message))
            return false
        }
    }

    /**
     * The engine is created again lazily by the next trigger evaluation.
     */
    fun invalidate() {
        jsEngine?.close()
        jsEngine = null
    }

    /**
     * The current screen is recorded as shown at once, without waiting for its close callback.
     */
    fun notifyOnRestoredPurchases() {
        currentScreen?.let {
            it.presenter.onRestorePurchases()
            saveClosedScreen(it.screen)
        }
    }

    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        if (currentScreen != null) { // Prevent other view being added when a screen is already being shown.
            Log.debug { "Already showing launch views." }
            return
        }

        // With no app config, or later with nothing left to show, the callback is never invoked.
        val showOnLaunchConfigurations = userProfile.appConfig?.showOnLaunchConfigurations ?: return

        // Configurations that accept the legacy flag are marked shown first, so the filter below
        // drops them unless they set alwaysDisplay.
        val hadShownOldScreenInPastSession = legacyPreferences.getBoolean(LEGACY_PREFS_KEY, false)
        for (configuration in showOnLaunchConfigurations) {
            if (configuration.acceptLegacyFlag && hadShownOldScreenInPastSession) {
                saveClosedScreen(configuration)
            }
        }

        val configurationsToShow = showOnLaunchConfigurations.filter { configuration ->
            if (configuration.alwaysDisplay) {
                return@filter true
            }

            return@filter if (configuration.shouldPersistShownFlagInPreferences) {
                // Presence of the key is enough, so any stored value counts as shown.
                !preferences.contains(prefsKeyForIdentifier(configuration.identifier))
            } else {
                !shownConfigIdentifiersForCurrentSession.contains(configuration.identifier)
            }
        }

        if (configurationsToShow.isNotEmpty()) {
            closeCallback = callback
            presentNextViewIfAvailable(configurationsToShow)
        }
    }

}
