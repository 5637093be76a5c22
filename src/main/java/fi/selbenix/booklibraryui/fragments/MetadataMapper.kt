/*
 * Turns a Metadata value into the fragment's metadata result through
 * BookDetailsFragment.toMetadataResult.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.Metadata

class MetadataMapper : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookDetailsFragment.toMetadataResult(p1 as Metadata)
}
