/*
 * Gives each app installation a lasting random UUID string, kept under one key in the supplied
 * SharedPreferences.
 */
package fi.selbenix.common.analytics

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

class AppInstallIdentifier(
    private val prefs: SharedPreferences
) {

    // Generated on first access and persisted for later calls.
    val id: String
        get() {
            var id = prefs.getString(KEY_APP_INSTALL_ID, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                // The edit extension applies rather than commits by default, so the new id is
                // saved to disk asynchronously.
                prefs.edit {
                    putString(KEY_APP_INSTALL_ID, id)
                }
            }
            return id
        }

    companion object {
        private const val KEY_APP_INSTALL_ID = "app_install_id"
    }
}
