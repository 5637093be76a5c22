/*
 * Reports whether the Readium publication library can be loaded, by touching one of its classes
 * and catching NoClassDefFoundError.
 */
@file:JvmName("Epub3LibraryKt")

package fi.selbenix.booklibraryui.epub3

import org.readium.r2.shared.publication.Publication

internal fun isEpub3LibraryAvailable(): Boolean =
    try {
        Publication::class.java.classes
        true
    } catch (e: NoClassDefFoundError) {
        false
    }
