/*
 * Builds the settings list with createSettingsViewModel from one app config, a logged-in or
 * logged-out LoginStateProvider and a news caching status, then checks the rows that come out.
 * kinds() turns each result into short strings so that a whole list is compared in one
 * assertEquals. The steps run in order: later calls pass an earlier view model back as previous,
 * so each step relies on the one before it.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonParser
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache.CachingStatus
import fi.selbenix.maggio.library.util.LocaleContext
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/** The settings list that the app config, the login state and the news download state make. */
@RunWith(RobolectricTestRunner::class)
class SettingsModelTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * These entries set up the filtering that the expected lists check. Logged out, only Terms
     * remains. Logged in, Delete account is added. The button without an asset and the unknown
     * type never show, and the second group, whose one button has no url, is left out entirely.
     */
    private val extraGroups = """[
        {"title": "Account", "buttons": [
            {"title": "Delete account", "type": "delete_account", "url_template": "https://news.example/delete?t={token}", "logged_in_only": true},
            {"title": "Terms", "type": "external_url", "url": "https://news.example/terms"},
            {"title": "No asset", "type": "html_asset"},
            {"title": "Fax", "type": "fax"}]},
        {"title": "Nothing left", "buttons": [{"title": "No url", "type": "external_url"}]}]"""

    private fun profile(): UserProfile {
        val server = StandInServer.start()
        val config = try { JsonParser.parseString(server.template("app/appconfig.json")).asJsonObject } finally { server.stop() }
        // Gson's add replaces any settings_view the template already has, so the test does not
        // depend on the template's own extra groups.
        config.add("settings_view", JsonParser.parseString("""{"extra_groups": $extraGroups}"""))
        // The program makes its one profile in LibraryApplication; a test makes its own.
        return UserProfile::class.java.getDeclaredConstructor(SharedPreferences::class.java, Context::class.java)
            .apply { isAccessible = true }.newInstance(AndroidVersionUtils.legacyPreferences(app), app)
            .also { it.setAppConfig(config.toString(), "e1") }
    }

    private fun login(token: String?) =
        LoginStateProvider(token, MutableSharedFlow(), { null }, { "reader@example.test" }, CoroutineScope(Dispatchers.Unconfined))

    /** Each item as the kinds of its buttons (the storage toggle depends on the host's disks and is left out). */
    private fun kinds(result: SettingsViewModelResult) = result.viewModel.items.filterNot { it is SettingsViewModelItem.Toggle }.map { item ->
        if (item !is SettingsViewModelItem.ButtonGroup) return@map item::class.simpleName!!
        // A group's buttons are joined with commas. A progress button is named by its progress
        // value, so IsCaching(0.25) gives Progress25, and its enabled state is that of its cancel
        // button.
        item.items.joinToString(",") { button ->
            val (name, enabled) = when (button) {
                is SettingsButtonProgress -> "Progress${button.progress}" to button.cancelButton.isEnabled
                else -> button::class.simpleName!! to (button as SettingsButton).isEnabled
            }
            // For example, IsCancelling(0.5) shows as Progress50(off).
            if (enabled) name else "$name(off)"
        }
    }

    @Test
    fun settingsFollowTheConfigLoginAndNewsDownload() = runBlocking {
        val profile = profile()
        val locale = LocaleContext(app, Locale.ENGLISH)
        // The fifth argument tells createSettingsViewModel whether a previous model is passed, so
        // it always matches the previous parameter.
        suspend fun model(login: LoginStateProvider, status: CachingStatus, previous: SettingsViewModel? = null) =
            createSettingsViewModel(app, locale, profile, login, previous != null, status, 3L * 1024 * 1024, previous)

        val loggedOut = model(login(null), CachingStatus.Inactive)
        assertEquals(
            listOf("RestorePurchases", "SignIn", "StartOfflineNewsDownload,DeleteNewsCache", "ManagePushNotifications", "ExternalUrl", "AppVersion"),
            kinds(loggedOut),
        )
        // This assumes the news row is the third button group in the logged-out list.
        val newsGroup = loggedOut.viewModel.items.filterIsInstance<SettingsViewModelItem.ButtonGroup>()[2]
        assertTrue(newsGroup.description!!, newsGroup.description!!.startsWith("Read the news without a connection.\n\n"))

        val caching = model(login("token"), CachingStatus.IsCaching(0.25))
        assertEquals(
            listOf("RestorePurchases", "SignOut", "Progress25", "ManagePushNotifications", "DeleteAccount,ExternalUrl", "AppVersion"),
            kinds(caching),
        )
        assertEquals("reader@example.test", (caching.viewModel.items[1] as SettingsViewModelItem.ButtonGroup).title)

        // While downloading, only the news row is replaced; once the download ends the list is made anew.
        val index = caching.viewModel.items.indexOfFirst { (it as? SettingsViewModelItem.ButtonGroup)?.items?.firstOrNull() is SettingsButtonProgress }
        val cancelling = model(login("token"), CachingStatus.IsCancelling(0.5), caching.viewModel)
        // The cast throws and fails the test if a New result comes back instead of an Updated one.
        assertEquals(listOf(index), (cancelling as SettingsViewModelResult.Updated).updatedIndexes)
        assertEquals("Progress50(off)", kinds(cancelling)[2])
        assertTrue(model(login("token"), CachingStatus.Inactive, cancelling.viewModel) is SettingsViewModelResult.New)
        assertEquals("StartOfflineNewsDownload(off),DeleteNewsCache(off)", kinds(model(login("token"), CachingStatus.IsDeleting))[2])
    }
}
