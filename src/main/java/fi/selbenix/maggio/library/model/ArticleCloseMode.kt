package fi.selbenix.maggio.library.model

/**
 * How the news article swiper is closed (app config raw value, matched upper-cased): a close
 * button, or a back button whose title is empty or the section's name.
 */
enum class ArticleCloseMode {
    CLOSE_BUTTON,
    BACK_BUTTON,
    SECTION_NAME,
}
