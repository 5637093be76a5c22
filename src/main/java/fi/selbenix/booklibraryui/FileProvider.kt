package fi.selbenix.booklibraryui

import android.content.Context
import java.io.File

/**
 * Generates names for various files related to the local library.
 */
object FileProvider {

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun compositionDirectory(context: Context, dir: File): File =
        File(dir, context.packageName + ".booklibraryui_compositions")

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun localItemDirectory(context: Context, dir: File): File =
        File(dir, context.packageName + ".booklibraryui_local_items")

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun ratingsFeedFile(context: Context, dir: File): File =
        File(dir, context.packageName + ".booklibraryui_ratings.json")

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun userRatingsFeedFile(context: Context, dir: File): File =
        File(dir, context.packageName + ".booklibraryui_user_ratings.json")

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun readBooksListItemsFile(context: Context, dir: File): File =
        File(dir, context.packageName + ".booklibraryui_read_books_list_items.json")

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun readBooksListEventsFile(context: Context, dir: File): File =
            File(dir, context.packageName + ".booklibraryui_read_books_list_events.json")

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun readingListItemsFile(context: Context, dir: File): File =
            File(dir, context.packageName + ".booklibraryui_reading_list_items.json")

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun readingListEventsFile(context: Context, dir: File): File =
            File(dir, context.packageName + ".booklibraryui_reading_list_events.json")

    /**
     * Each name is the application's package name plus a fixed suffix, so two apps given the same
     * directory get distinct entries. This one names a directory, like compositionDirectory and
     * localItemDirectory, while the ratings, list and position-sync names end in .json and name
     * single files. Nothing here creates or checks the path; the caller owns that.
     */
    fun playlistsDirectory(context: Context, dir: File): File =
            File(dir, context.packageName + ".booklibraryui_playlists")

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun readingPositionServerStateFile(context: Context, dir: File): File =
            File(dir, context.packageName + ".booklibraryui_position_sync_server_state.json")

    /**
     * @param context A context related to the application that will be doing storage.
     * @param dir An Android-provided directory where temporary files should be stored.
     */
    fun readingPositionStateFile(context: Context, dir: File): File =
            File(dir, context.packageName + ".booklibraryui_position_sync_state.json")
}
