package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/** No progress from the server within the download's call timeout. */
class TimeoutException : CronetException("Request timed out", null)

/** The server answered 416: the range asked for lies beyond the end of the resource. */
class UnsatisfiableRangeException : CronetException("Requested range not satisfiable", null)
