/*
 * Supplies a log line lazily by delegating to BookDetailsFragment.detailsLogMessage.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Log

class DetailsLogMessage : Log.LogMessage {
    override fun message(): String = BookDetailsFragment.detailsLogMessage()
}
