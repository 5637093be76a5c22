/*
 * Holds a list of Recommendations kept together as one cached value.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.recommendations.Recommendations

data class CachedRecommendations(
    val recommendations: List<Recommendations>
)
