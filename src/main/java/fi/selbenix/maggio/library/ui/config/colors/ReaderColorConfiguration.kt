package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

/**
 * The colours of the edition reader.
 */
data class ReaderColorConfiguration(
    val backgroundColor: ColorGroup,
    val tintColor: ColorGroup,
)
