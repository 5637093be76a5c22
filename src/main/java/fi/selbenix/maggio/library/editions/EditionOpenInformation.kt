/*
 * Names an edition to open, with a page that is null when not given.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

data class EditionOpenInformation(val edition: Edition, val pageToOpen: Int? = null)
