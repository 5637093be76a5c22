// Stand-in for the Readium toolkit (not served by any registry): a colour preference of the navigator.
package org.readium.r2.navigator.preferences

/** An ARGB colour. */
class Color(val int: Int)
