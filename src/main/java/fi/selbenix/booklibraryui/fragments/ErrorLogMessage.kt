/*
 * Supplies a log line lazily by delegating to BookDetailsFragment.errorLogMessage.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Log

class ErrorLogMessage : Log.LogMessage {
    override fun message(): String = BookDetailsFragment.errorLogMessage()
}
