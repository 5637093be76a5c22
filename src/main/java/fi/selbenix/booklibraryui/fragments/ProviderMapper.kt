/*
 * Maps an AppContentProvider to the result of BookDetailsFragment.providerFor.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.feed.AppContentProvider

class ProviderMapper : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookDetailsFragment.providerFor(p1 as AppContentProvider)
}
