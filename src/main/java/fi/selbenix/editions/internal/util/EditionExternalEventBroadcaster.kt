/*
 * Broadcasts a close-edition request inside the app's process through LocalBroadcastManager, so
 * only receivers registered locally for this action get it.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.editions.reader.ExternalEventReceiver
import java.util.UUID

/**
 * Tells open readers to close; an empty set closes every reader.
 */
internal class EditionExternalEventBroadcaster(context: Context) {
    private val broadcastManager = LocalBroadcastManager.getInstance(context.applicationContext ?: context)

    fun sendCloseEdition(uuids: Set<UUID>) {
        // The UUIDs travel as a String array holding their string forms.
        broadcastManager.sendBroadcast(
            Intent(ExternalEventReceiver.ACTION_CLOSE_EDITION)
                .putExtra(ExternalEventReceiver.EXTRA_UUIDS, uuids.map { it.toString() }.toTypedArray()),
        )
    }
}
