/*
 * Supplies a log line lazily by delegating to BookDetailsFragment.titleLogMessage.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Log

class TitleLogMessage : Log.LogMessage {
    override fun message(): String = BookDetailsFragment.titleLogMessage()
}
