/*
 * Bundles the main title, subtitle and description, each possibly null.
 */
package fi.selbenix.booklibraryui.fragments.details

internal data class DetailStrings(
    val mainTitle: String?,
    val subTitle: String?,
    val description: String?
)
