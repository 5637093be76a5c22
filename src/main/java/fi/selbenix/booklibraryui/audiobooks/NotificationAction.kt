/*
 * Turns an action name into an enum constant; a null name, an unknown name or a case mismatch
 * gives null instead of an exception.
 */
package fi.selbenix.booklibraryui.audiobooks

enum class NotificationAction {
    PLAY,
    PAUSE,
    REWIND,
    FORWARD;

    companion object {
        fun fromString(value: String?): NotificationAction? {
            value ?: return null

            return try {
                valueOf(value)
            } catch (e: Exception) {
                null
            }
        }
    }
}
