/*
 * Pairs an opened publication with the navigator factory built for it.
 */
package fi.selbenix.booklibraryui.epub3

import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.shared.publication.Publication

class ReadiumRequirements (
        val publication: Publication,
        val navigatorFactory: EpubNavigatorFactory
)
