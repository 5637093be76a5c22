/*
 * Builds media-style playback notifications for an audiobook and returns them as an Observable
 * that first shows a placeholder cover and then the decoded cover image. notification() is the
 * entry point. If the requested entry matches the cached holder, it emits one finished
 * notification. Otherwise it emits a blank-cover notification from a BehaviorSubject, loads the
 * cover file through the store, decodes it on the background scheduler, and emits the final
 * notification on the main-thread scheduler before completing. buildNotification sets the text,
 * the tap and delete intents and three transport actions whose intents come from
 * pendingIntentForAction. The blank cover and the last decoded bitmap are kept in fields shared
 * across calls.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import fi.selbenix.booklibraryui.NotificationUtils
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.Executor

/**
 * `PlayingNotificationBuilder` builds notifications from data and keeps the last decoded
 * cover bitmap so it doesn't have to be decoded again.
 *
 * ##Threading
 * Cover images are decoded on the background executor.
 * It only completes on the main thread for ease of use afterwards.
 */
class PlayingNotificationBuilder(
    mainThreadExecutor: Executor,
    backgroundExecutor: Executor,
    private val coverImageStore: CoverImageStore,
) {
    /**
     * Placeholder cover, decoded on first use by blankCover() and reused by every later
     * notification.
     */
    private var blankCover: Bitmap? = null

    private val mainThreadScheduler = Schedulers.from(mainThreadExecutor)

    private val backgroundScheduler = Schedulers.from(backgroundExecutor)

    /**
     * Last decoded cover, with the file path it came from and the entry it was decoded for. The
     * background decode step in notification() writes it, and both that step and the fast path
     * read it.
     */
    private var cachedBitmapHolder: CachedBitmapHolder? = null

    /**
     * The bitmap is whatever decodeFile returned, so it may be null; the path lets another entry
     * that uses the same cover file reuse the bitmap without decoding it again.
     */
    data class CachedBitmapHolder(val bitmap: Bitmap?, val path: String, val tocEntry: TocEntry?)

    /**
     * Decodes the placeholder resource only when nothing is stored yet and returns the stored
     * bitmap on later calls.
     */
    private fun blankCover(context: Context): Bitmap {
        if (blankCover != null) {
            return blankCover!!
        }

        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.audiobooks_blank_cover)
        blankCover = bitmap

        return bitmap!!
    }

    private fun buildNotification(
        context: Context,
        toc: Toc,
        tocEntry: TocEntry?,
        mediaSession: MediaSessionCompat,
        isPlaying: Boolean,
        largeIcon: Bitmap?,
    ): Notification {
        val builder = NotificationCompat.Builder(
            context,
            NotificationUtils.audiobookPlayerNotificationChannelId(context),
        )

        val title = tocEntry?.title
        val author = tocEntry?.artist

        // The entry is used only when both title and artist are present; if either is null, both
        // lines fall back to the book-level info, so the two lines never mix sources.
        if (title != null && author != null) {
            builder.setContentTitle(title).setContentText(author)
        } else {
            val fallbackTitle = toc.info.title
            val fallbackAuthor = toc.info.author
            builder.setContentTitle(fallbackTitle).setContentText(fallbackAuthor)
        }
        builder.setLargeIcon(largeIcon)

        // A group is set only when the resource string is non-blank, so a blank key leaves the
        // notification ungrouped.
        context.getString(R.string.audiobooks_notification_group_key).takeIf { it.isNotBlank() }?.let {
            builder.setGroup(it)
        }

        // Tapping opens the player for this book by guid; CLEAR_TOP with SINGLE_TOP brings back an
        // existing player activity instead of stacking a new one.
        val intent = Intent(context, AudiobookPlayerActivity::class.java)
        intent.putExtra("guid", toc.guidString)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        builder.setContentIntent(
            PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_IMMUTABLE),
        )

        // Swiping the notification away sends a stop media-button event, the same event as the
        // cancel button set on the style below.
        val deleteIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
        builder.setDeleteIntent(deleteIntent)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setSmallIcon(R.drawable.ic_audiobook_notification)

        val rewindAction = NotificationCompat.Action(
            R.drawable.audiobooks_notification_rewind,
            context.getString(R.string.audiobooksRewind),
            pendingIntentForAction(context, NotificationAction.REWIND),
        )
        builder.addAction(rewindAction)

        // Only the middle action changes with isPlaying, so play or pause always sits at index 1
        // between rewind and forward.
        if (isPlaying) {
            val pauseAction = NotificationCompat.Action(
                R.drawable.audiobooks_notification_pause,
                context.getString(R.string.audiobooksPause),
                pendingIntentForAction(context, NotificationAction.PAUSE),
            )
            builder.addAction(pauseAction)
        } else {
            val playAction = NotificationCompat.Action(
                R.drawable.audiobooks_notification_play,
                context.getString(R.string.audiobooksPlay),
                pendingIntentForAction(context, NotificationAction.PLAY),
            )
            builder.addAction(playAction)
        }

        val forwardAction = NotificationCompat.Action(
            R.drawable.audiobooks_notification_forward,
            context.getString(R.string.audiobooksForward),
            pendingIntentForAction(context, NotificationAction.FORWARD),
        )
        builder.addAction(forwardAction)

        // The addAction order above gives rewind index 0, play/pause 1 and forward 2; adding or
        // reordering actions means changing the compact-view indices too.
        val style = MediaStyle()
        // Rewind, play/pause and forward in the compact view
        style.setShowActionsInCompactView(0, 1, 2)
        style.setMediaSession(mediaSession.sessionToken)
        style.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
        builder.setStyle(style)

        return builder.build()
    }

    /**
     * The action string is the NotificationAction's toString(), which is how
     * AudiobookPlayerService learns which button was pressed.
     */
    private fun pendingIntentForAction(context: Context, action: NotificationAction): PendingIntent {
        val intent = Intent(context, AudiobookPlayerService::class.java).apply {
            setAction(action.toString())
        }

        return PendingIntent.getService(context, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Bare notification on the player channel, with no title, text, icon or actions set.
     */
    fun dummyNotificationForServiceStop(context: Context): Notification {
        val builder = NotificationCompat.Builder(context, NotificationUtils.audiobookPlayerNotificationChannelId(context))
        return builder.build()
    }

    /**
     * Fast path: a non-null entry equal to the cached one gets one notification with the cached
     * bitmap, and the Observable completes at once. A null entry always takes the loading path
     * below.
     */
    fun notification(context: Context, toc: Toc, tocEntry: TocEntry?, mediaSession: MediaSessionCompat, isPlaying: Boolean): Observable<Notification> {
        if (tocEntry != null && cachedBitmapHolder?.tocEntry == tocEntry) {
            return Single.just(buildNotification(context, toc, tocEntry, mediaSession, isPlaying, cachedBitmapHolder?.bitmap)).toObservable()
        }

        // BehaviorSubject replays this blank-cover notification to the subscriber at once, so
        // something is shown before the cover decode finishes.
        val subject = BehaviorSubject.createDefault(buildNotification(context, toc, tocEntry, mediaSession, isPlaying, blankCover(context)))

        // The cover load starts here, when notification() is called, not when the caller
        // subscribes to the result.
        val disposable = coverImageStore.imageFileFromToc(toc, tocEntry)
            .observeOn(backgroundScheduler)
            .map { image: CoverImageFile ->
                val cache = cachedBitmapHolder
                val path = image.file.absolutePath
                // Path hit: two entries that share one cover file reuse the bitmap, but the cache
                // keeps the entry that first decoded it, so the fast path above still matches only
                // that entry.
                if (cache != null && cache.path == path) {
                    return@map Optional(cache.bitmap)
                }

                // decodeFile can return null; Optional carries that null through map, and the
                // final notification then has no large icon.
                val bitmap = BitmapFactory.decodeFile(path)
                cachedBitmapHolder = CachedBitmapHolder(bitmap, path, tocEntry)
                Optional(bitmap)
            }
            .observeOn(mainThreadScheduler)
            .subscribeBy(
                onSuccess = { holder ->
                    subject.onNext(buildNotification(context, toc, tocEntry, mediaSession, isPlaying, holder.value))
                    subject.onComplete()
                },
            )
        // Disposing the returned stream also cancels a cover load still in flight, so no late
        // notification is built for a dropped subscriber.
        return subject.doOnDispose {
            // Only cancel the pending cover image load
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }
}
