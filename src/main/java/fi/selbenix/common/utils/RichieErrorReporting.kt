/*
 * Forwards error reports and breadcrumbs to one ErrorReporting delegate set by configure. Without
 * a delegate, each call only logs that no reporter is set. The short overloads pass null contexts,
 * and a null context reaches the delegate as "Context".
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

public object RichieErrorReporting : ErrorReporting {
    private var errorReporter: ErrorReporting? = null

    /**
     * Configure the error reporter. Only the first configured reporter is used.
     * @param errorReporter implementation that receives the error reports
     */
    public fun configure(errorReporter: ErrorReporting) {
        if (this.errorReporter != null) {
            Log.info { "Error reporter has been set." }
            return
        }

        this.errorReporter = errorReporter
    }

    override fun sendErrorReport(throwable: Throwable) {
        sendErrorReport(throwable, null, null)
    }

    override fun sendErrorReport(throwable: Throwable, context: String?, contexts: Any?) {
        // The delegate call returns Unit, so the log after ?: runs only when errorReporter is
        // null.
        errorReporter?.sendErrorReport(throwable, context ?: "Context", contexts)
            ?: Log.info { "Error reporter not set." }
    }

    override fun sendErrorReport(message: String) {
        sendErrorReport(message, null, null)
    }

    override fun sendErrorReport(message: String, context: String?, contexts: Any?) {
        errorReporter?.sendErrorReport(message, context ?: "Context", contexts)
            ?: Log.info { "Error reporter not set." }
    }

    override fun addBreadcrumb(message: String) {
        // Breadcrumbs are logged at debug level whether or not a reporter is set.
        Log.debug { message }

        errorReporter?.addBreadcrumb(message)
            ?: Log.info { "Error reporter not set." }
    }
}
