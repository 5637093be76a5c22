/*
 * Builds and refreshes a dialog menu of per-item actions: one row for the audio edition, one for
 * the text edition, and one to mark the item read or unread. show() inflates only the rows that
 * apply and tags them with the view ids 1, 2 and 4. It keeps the content view, fills every row
 * through update(), and then opens the dialog. update() can be called again while the dialog is
 * open; it finds each row by the same id, skips rows that were never added, and rewires titles,
 * icons and click handlers from the current library state. Row clicks go to the Listener as an
 * Action, and cancelling the dialog notifies the Listener once and then drops it.
 */
package fi.selbenix.booklibraryui.controllers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookActionsMenuItemBinding
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.audioDownloadProgress
import fi.selbenix.booklibraryui.library.audioLibraryEntry
import fi.selbenix.booklibraryui.library.textDownloadProgress
import fi.selbenix.booklibraryui.library.textLibraryEntry
import fi.selbenix.booklibraryui.library.textState
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log

/**
 * Holds the listener, the open dialog and its content view, so show(), later update() calls and
 * the cancel callback all work on one dialog session.
 */
public class BookActionsMenuController(listener: Listener) {
    public enum class Action {
        DOWNLOAD,
        DELETE,

        MARK_AS_READ,
        MARK_AS_UNREAD,
    }

    public interface Listener {
        public fun onDidClickItem(type: BookType, action: Action)
        public fun onDidClickMarkAsRead(action: Action)
        public fun onDidCloseDialog()
    }

    /**
     * Kept nullable so onDidCloseDialog can release it; any click after that is forwarded to no
     * one.
     */
    private var listener: Listener? = listener
    /**
     * Also serves as the "already showing" flag checked by show(). It is cleared only by the
     * cancel callback.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set by show() and read by update(); while it is null, update() does nothing.
     */
    private var contentView: LinearLayout? = null

    private fun onDidClickItem(type: BookType, action: Action) {
        listener?.onDidClickItem(type, action)
    }

    private fun onDidClickMarkAsRead(action: Action) {
        listener?.onDidClickMarkAsRead(action)
    }

    /**
     * Clears the dialog before notifying, so the listener can call show() again from inside
     * onDidCloseDialog. The listener is released only after it has been told.
     */
    private fun onDidCloseDialog() {
        dialog = null
        listener?.onDidCloseDialog()
        listener = null
    }

    @SuppressLint("InflateParams")
    public fun show(activity: Activity, libraryEntries: Map<Guid, BookLibraryEntry>, metadata: Metadata, isRead: Boolean?) {
        // A second show() while a dialog is open is ignored, so rows are never added twice and a
        // second dialog is never stacked.
        if (dialog != null) {
            Log.debug { "Already showing dialog" }
            return
        }

        val inflater = activity.layoutInflater

        // It is inflated without a parent because the AlertDialog supplies one later; that is why
        // the InflateParams lint warning is suppressed.
        val contentView = inflater.inflate(R.layout.booklibraryui_book_actions_menu, null) as LinearLayout

        if (isBookTypeAvailable(BookType.Audio, metadata)) {
            val audioItemBinding = BooklibraryuiBookActionsMenuItemBinding.inflate(inflater, null, false)
            audioItemBinding.booklibraryuiBookActionsMenuItemIcon.setImageResource(R.drawable.booklibraryui_book_actions_download_audiobook)
            // The ids 1, 2 and 4 are the only link between show() and update(). update() looks the
            // rows up with exactly these values, so they must stay in step.
            audioItemBinding.root.id = 1
            contentView.addView(audioItemBinding.root)
        }

        if (isBookTypeAvailable(BookType.Text, metadata)) {
            val textItemBinding = BooklibraryuiBookActionsMenuItemBinding.inflate(inflater, null, false)
            textItemBinding.booklibraryuiBookActionsMenuItemIcon.setImageResource(R.drawable.booklibraryui_book_actions_download_epub)
            textItemBinding.root.id = 2
            contentView.addView(textItemBinding.root)
        }

        // Null means read state does not apply, so no mark row is created. Later update() calls
        // cannot add it.
        if (isRead != null) {
            val markItemBinding = BooklibraryuiBookActionsMenuItemBinding.inflate(inflater, null, false)
            markItemBinding.booklibraryuiBookActionsMenuItemIcon.setImageResource(R.drawable.booklibraryui_book_actions_mark_as_read)
            markItemBinding.root.id = 4
            contentView.addView(markItemBinding.root)
        }

        // This must be assigned before update() runs, because update() returns early while
        // contentView is null.
        this.contentView = contentView

        update(libraryEntries, metadata, isRead)

        // Only a cancel triggers onDidCloseDialog. The rows' click handlers do not dismiss the
        // dialog themselves.
        val dialog = AlertDialog.Builder(activity)
            .setView(contentView)
            .setOnCancelListener { onDidCloseDialog() }
            .create()

        this.dialog = dialog
        dialog?.show()
    }

    public fun update(libraryEntries: Map<Guid, BookLibraryEntry>, metadata: Metadata, isRead: Boolean?) {
        // Calls made before show(), or without a content view, are silently skipped.
        val contentView = contentView ?: return

        // findViewById returns null for a row that show() left out, so that whole branch is
        // skipped.
        contentView.findViewById<View>(1)?.let { itemView ->
            // Audiobook actions

            val libraryEntry: BookLibraryEntry? = metadata.audioLibraryEntry(libraryEntries)
            // A missing library entry is treated as NOT_CREATED, so the row offers a download.
            val state: BookLibraryEntry.State = libraryEntry?.audiobookState ?: BookLibraryEntry.State.NOT_CREATED

            // This when has no else branch, so it must cover every MediaKind. The same applies to
            // the download title and the mark titles below.
            val deleteTitleRes: Int = when (metadata.kind) {
                MediaKind.BOOK -> R.string.booklibraryui_book_actions_delete_audiobook
                MediaKind.ALBUM -> R.string.booklibraryui_book_actions_delete_album
                MediaKind.PLAYLIST -> R.string.booklibraryui_book_actions_delete_playlist
                MediaKind.PODCAST -> R.string.booklibraryui_book_actions_delete_podcast
            }

            val partialDeleteTitleRes: Int = when (metadata.kind) {
                MediaKind.BOOK -> R.string.booklibraryui_book_actions_delete_audiobook_partial
                MediaKind.ALBUM -> R.string.booklibraryui_book_actions_delete_album_partial
                MediaKind.PLAYLIST -> R.string.booklibraryui_book_actions_delete_playlist_partial
                MediaKind.PODCAST -> R.string.booklibraryui_book_actions_delete_podcast_partial
            }

            val downloadIconRes: Int = R.drawable.booklibraryui_book_actions_download_audiobook

            val downloadTitleRes: Int = when (metadata.kind) {
                MediaKind.BOOK -> R.string.booklibraryui_book_actions_download_audiobook
                MediaKind.ALBUM -> R.string.booklibraryui_book_actions_download_album
                MediaKind.PLAYLIST -> R.string.booklibraryui_book_actions_download_playlist
                MediaKind.PODCAST -> R.string.booklibraryui_book_actions_download_podcast
            }

            // Null when there is no entry; updateBookItem then shows the cancel title with no
            // percentage.
            val downloadProgress: Int? = libraryEntry?.audioDownloadProgress

            updateBookItem(
                view = itemView,
                state = state,
                type = BookType.Audio,
                deleteTitleRes = deleteTitleRes,
                partialDeleteTitleRes = partialDeleteTitleRes,
                downloadIconRes = downloadIconRes,
                downloadTitleRes = downloadTitleRes,
                downloadProgress = downloadProgress,
            )
        }

        contentView.findViewById<View>(2)?.let { itemView ->
            // Text actions

            val libraryEntry: BookLibraryEntry? = metadata.textLibraryEntry(libraryEntries)
            // Unlike the audio path, text state and progress are worked out from the entry
            // together with the metadata.
            val state: BookLibraryEntry.State = libraryEntry?.textState(metadata) ?: BookLibraryEntry.State.NOT_CREATED

            val deleteTitleRes: Int = R.string.booklibraryui_book_actions_delete_epub
            val partialDeleteTitleRes: Int = R.string.booklibraryui_book_actions_delete_epub_partial
            val downloadIconRes: Int = R.drawable.booklibraryui_book_actions_download_epub
            val downloadTitleRes: Int = R.string.booklibraryui_book_actions_download_epub
            val downloadProgress: Int? = libraryEntry?.textDownloadProgress(metadata)

            updateBookItem(
                view = itemView,
                state = state,
                type = BookType.Text,
                deleteTitleRes = deleteTitleRes,
                partialDeleteTitleRes = partialDeleteTitleRes,
                downloadIconRes = downloadIconRes,
                downloadTitleRes = downloadTitleRes,
                downloadProgress = downloadProgress,
            )
        }

        contentView.findViewById<View>(4)?.let { itemView ->
            // Mark read/unread actions

            val resources: Resources = contentView.resources

            val title: String
            val action: Action
            val iconRes: Int

            // Both false and null fall into the else branch. If the row exists and a later update
            // passes null, the row shows "mark as read".
            when (isRead) {
                true -> {
                    title = when (metadata.kind) {
                        MediaKind.BOOK -> resources.getString(R.string.booklibraryui_book_actions_mark_as_unread)
                        MediaKind.ALBUM,
                        MediaKind.PLAYLIST,
                        MediaKind.PODCAST -> resources.getString(R.string.booklibraryui_book_actions_mark_as_unlistened)
                    }

                    action = Action.MARK_AS_UNREAD
                    iconRes = R.drawable.booklibraryui_book_actions_mark_as_unread
                }
                else -> {
                    title = when (metadata.kind) {
                        MediaKind.BOOK -> resources.getString(R.string.booklibraryui_book_actions_mark_as_read)
                        MediaKind.ALBUM,
                        MediaKind.PLAYLIST,
                        MediaKind.PODCAST -> resources.getString(R.string.booklibraryui_book_actions_mark_as_listened)
                    }

                    action = Action.MARK_AS_READ
                    iconRes = R.drawable.booklibraryui_book_actions_mark_as_read
                }
            }

            // The !! assumes the item layout always contains both the title and icon ids; if
            // either is missing, this throws.
            itemView.findViewById<TextView>(R.id.booklibraryui_book_actions_menu_item_title)!!.setText(title)
            itemView.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)!!.setImageResource(iconRes)
            // Each update replaces the click handler, so a click sends the action from the most
            // recent refresh.
            itemView.setOnClickListener { onDidClickMarkAsRead(action) }
        }
    }

    /**
     * Turns one download state into the row's icon, title and click action. A finished, partial or
     * running download offers DELETE under the shared delete icon, and anything else offers
     * DOWNLOAD with the type-specific icon and title.
     */
    private fun updateBookItem(
        @NonNull view: View,
        @NonNull state: BookLibraryEntry.State,
        @NonNull type: BookType,
        @StringRes deleteTitleRes: Int,
        @StringRes partialDeleteTitleRes: Int,
        @DrawableRes downloadIconRes: Int,
        @StringRes downloadTitleRes: Int,
        @Nullable downloadProgress: Int? ,
    ) {
        when (state) {
            BookLibraryEntry.State.DOWNLOADED -> {
                view.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)!!.setImageResource(R.drawable.booklibraryui_book_actions_download_delete)
                view.findViewById<TextView>(R.id.booklibraryui_book_actions_menu_item_title)!!.setText(deleteTitleRes)
                view.setOnClickListener { onDidClickItem(type, Action.DELETE) }
            }
            BookLibraryEntry.State.PARTIALLY_DOWNLOADED -> {
                view.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)!!.setImageResource(R.drawable.booklibraryui_book_actions_download_delete)
                view.findViewById<TextView>(R.id.booklibraryui_book_actions_menu_item_title)!!.setText(partialDeleteTitleRes)
                view.setOnClickListener { onDidClickItem(type, Action.DELETE) }
            }
            // Cancelling a running download is sent as Action.DELETE, the same action as deleting
            // finished content.
            BookLibraryEntry.State.DOWNLOADING -> {
                view.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)!!.setImageResource(R.drawable.booklibraryui_book_actions_download_delete)
                // For example, a progress of 42 becomes "(42%)", with %% giving a literal percent
                // sign, and that text is passed as the argument of the cancel string. A null
                // progress passes an empty string instead. String.format uses the default locale
                // for the digits.
                val title = view.resources.getString(
                    R.string.booklibraryui_book_actions_cancel_download,
                    if (downloadProgress != null) String.format("(%d%%)", downloadProgress) else "",
                )
                view.findViewById<TextView>(R.id.booklibraryui_book_actions_menu_item_title)!!.setText(title)
                view.setOnClickListener { onDidClickItem(type, Action.DELETE) }
            }
            // UNDOWNLOADED and NOT_CREATED look the same here, because neither has any content to
            // delete.
            BookLibraryEntry.State.UNDOWNLOADED, BookLibraryEntry.State.NOT_CREATED -> {
                view.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)!!.setImageResource(downloadIconRes)
                view.findViewById<TextView>(R.id.booklibraryui_book_actions_menu_item_title)!!.setText(downloadTitleRes)
                view.setOnClickListener { onDidClickItem(type, Action.DOWNLOAD) }
            }
        }
    }
}
