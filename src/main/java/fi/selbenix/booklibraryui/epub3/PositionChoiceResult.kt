/*
 * Pairs the chosen position, possibly none, with whether the user was asked.
 */
package fi.selbenix.booklibraryui.epub3

import org.readium.r2.shared.publication.Locator

data class PositionChoiceResult(
    val locator: Locator?,
    val didAskUser: Boolean,
)
