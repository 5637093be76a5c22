/*
 * Fixed debug message logged when an audiobook download is already active.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.common.Log

internal class LoadingLogMessage : Log.LogMessage {
    override fun message(): String = "Already loading"
}
