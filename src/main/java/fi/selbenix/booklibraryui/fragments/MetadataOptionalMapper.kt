/*
 * Pairs fixed metadata with each incoming Optional and passes both to
 * BookDetailsFragment.onOptional.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional

class MetadataOptionalMapper(private val metadata: Metadata) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookDetailsFragment.onOptional(metadata, p1 as Optional<*>)
}
