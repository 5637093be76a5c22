/*
 * Carries requests from other parts of the app into an open reader over the local broadcast
 * manager. ExternalEventReceiver registers its receiver as soon as it is constructed, turns each
 * close-edition broadcast into an ExternalEvent.CloseEdition and emits it on events; onDestroy
 * unregisters it and completes the stream.
 */
package fi.selbenix.editions.reader

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * A request from outside the reader.
 */
sealed class ExternalEvent {
    /**
     * Close the readers of these editions; null or empty means every reader.
     */
    data class CloseEdition(val uuids: Set<UUID>?) : ExternalEvent()
}

/**
 * Receives the external events sent to an open reader activity until onDestroy.
 */
class ExternalEventReceiver(activity: Activity) {
    private val broadcastManager = LocalBroadcastManager.getInstance(activity.applicationContext)
    private val subject = PublishSubject.create<ExternalEvent>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_CLOSE_EDITION) {
                // A missing extra gives null, which CloseEdition treats as every reader; each
                // string must be a valid UUID, since UUID.fromString throws on anything else.
                val uuids = intent.getStringArrayExtra(EXTRA_UUIDS)?.map { UUID.fromString(it) }?.toSet()
                subject.onNext(ExternalEvent.CloseEdition(uuids))
            }
        }
    }

    val events: Observable<ExternalEvent> = subject

    init {
        broadcastManager.registerReceiver(receiver, IntentFilter(ACTION_CLOSE_EDITION))
    }

    /**
     * Unregistering comes first so no broadcast can reach the subject after onComplete.
     */
    fun onDestroy() {
        broadcastManager.unregisterReceiver(receiver)
        subject.onComplete()
    }

    companion object {
        const val ACTION_CLOSE_EDITION = "fi.selbenix.editions.CLOSE_EDITION"
        const val EXTRA_UUIDS = "uuids"
    }
}
