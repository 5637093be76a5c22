/*
 * Supplies a log message whose text is fetched from
 * BookLibraryController.appContentUnavailableMessage on each call to message(), rather than being
 * stored.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log

class AppContentUnavailableMessage : Log.LogMessage {
    override fun message(): String {
        return BookLibraryController.appContentUnavailableMessage()
    }
}
