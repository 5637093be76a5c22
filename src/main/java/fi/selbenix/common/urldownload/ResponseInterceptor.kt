package fi.selbenix.common.urldownload

/** Decides, once the response headers are in, whether the body is read. */
fun interface ResponseInterceptor {
    fun shouldDownloadBody(
        statusCode: Int,
        httpMethod: URLDownload.RequestMethod,
        headers: Map<String, String>?
    ): Boolean
}
