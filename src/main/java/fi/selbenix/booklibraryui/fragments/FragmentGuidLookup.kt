/*
 * Binds a fragment so that a Guid can be passed to BookDetailsFragment.lookupGuid as a
 * one-argument function.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Guid

class FragmentGuidLookup(private val bookDetailsFragment: BookDetailsFragment) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookDetailsFragment.lookupGuid(bookDetailsFragment, p1 as Guid)
}
