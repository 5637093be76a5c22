/*
 * Exposes a feed section's name and background colour variants; the variants are computed once at
 * construction, even for a null section, in which case name resolves to no value.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsFeedSection

class FeedSectionInfo(private val feedSection: NewsFeedSection?) : EvaluationNamespace {

    private val colorVariants : DisplayColorVariants = DisplayColorVariants.fromColorGroup(feedSection?.backgroundColor)

    override fun get(name: String): Any? {
        val backgroundColorName = "backgroundColor"
        val nameName = "name"

        return when (name) {
            backgroundColorName -> colorVariants
            nameName -> feedSection?.name
            else -> {
                null
            }
        }
    }
}
