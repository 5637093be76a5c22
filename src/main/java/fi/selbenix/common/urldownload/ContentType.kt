/*
 * Body types with the media type sent in Content-Type or Accept.
 */
package fi.selbenix.common.urldownload

enum class ContentType(val headerValue: String) {
    JSON("application/json"),
    FORM("application/x-www-form-urlencoded"),
}
