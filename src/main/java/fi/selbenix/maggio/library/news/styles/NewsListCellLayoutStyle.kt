package fi.selbenix.maggio.library.news.styles

/**
 * The feed's list_layout_style, matched upper-cased; an unknown value is UNRECOGNIZED and an
 * absent one NONE (hidden from the list).
 */
enum class NewsListCellLayoutStyle {
    FEATURED,
    CAROUSEL_CARD,
    SMALL_GROUP_ITEM,
    UNRECOGNIZED,
    NONE,
}
