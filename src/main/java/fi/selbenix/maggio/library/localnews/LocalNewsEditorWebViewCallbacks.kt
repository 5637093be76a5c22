/*
 * Maps a URL from the page to a callback kind by exact string match; any other URL, including one
 * with a query or a trailing slash, maps to UNKNOWN.
 */
package fi.selbenix.maggio.library.localnews

class LocalNewsEditorWebViewCallbacks private constructor() {
    enum class Callback {
        CLOSE_VIEW,
        OPEN_EDITOR,
        UNKNOWN,
    }

    companion object {
        fun onCallback(callback: String): Callback {
            return when (callback) {
                "maggio-callback:///skip-screen" -> Callback.CLOSE_VIEW
                "maggio-callback:///local_feed_editor" -> Callback.OPEN_EDITOR
                else -> Callback.UNKNOWN
            }
        }
    }
}
