@file:JvmName("SyncedPositionControllerKt")

package fi.selbenix.booklibraryui.epub3

import org.readium.r2.shared.publication.Locator

/** The locator's total progression as a percentage; 0 when it has none. */
internal fun Locator?.getTotalProgressionPercent(): Double =
    (this?.locations?.totalProgression ?: 0.0) * 100.0
