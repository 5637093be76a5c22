/*
 * Orders URLs by comparing their full string forms, character by character.
 */
package fi.selbenix.maggio.library

import java.net.URL

class UrlStringComparator<T> : Comparator<URL> {
    override fun compare(o1: URL, o2: URL): Int = compareValues(o1.toString(), o2.toString())
}
