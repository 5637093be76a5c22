/*
 * Sends the app's debug info by email through a share intent, reading the text from the async
 * provider each time.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider

class DebugInfoSender(private val context: Context) {
    /**
     * This is null whenever Provider.async is null, so callers get no info and no intent.
     */
    private val appDebugInfoProvider: AppDebugInfoProvider?
        get() = Provider.async?.appDebugInfoProvider

    val debugInfo: String?
        get() = appDebugInfoProvider?.appInfo()

    fun sendDebugInfo() {
        // With no info, this returns without showing any message.
        val infoStart = appDebugInfoProvider?.appInfo() ?: return

        val i = Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT,"Send debug info to developer")
            putExtra(Intent.EXTRA_TEXT, infoStart)
            // NEW_TASK lets startActivity work when the context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        try {
            context.startActivity(i)
        } catch (e: Exception) {
            Toast.makeText(context, "Failed to send debug info", Toast.LENGTH_SHORT).show()
        }
    }
}
