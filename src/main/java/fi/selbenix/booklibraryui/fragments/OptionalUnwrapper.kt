/*
 * Delegates to BookDetailsFragment.unwrapOptional after casting the argument to Optional.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Optional

class OptionalUnwrapper : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookDetailsFragment.unwrapOptional(p1 as Optional<*>)
}
