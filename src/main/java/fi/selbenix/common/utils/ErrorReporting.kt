package fi.selbenix.common.utils

/** Sends errors and breadcrumbs to a crash reporting service. */
interface ErrorReporting {
    fun sendErrorReport(throwable: Throwable)
    fun sendErrorReport(throwable: Throwable, context: String?, contexts: Any?)
    fun sendErrorReport(message: String)
    fun sendErrorReport(message: String, context: String?, contexts: Any?)
    fun addBreadcrumb(message: String)
}
