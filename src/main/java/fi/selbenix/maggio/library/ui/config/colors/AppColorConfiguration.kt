/*
 * Holds, as one immutable value, the colors used across the library, news, issue, product and
 * button views, each as a ColorGroup, plus gradient colors for the main issues background and
 * nested color settings for the tab bar and reader.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Being a data class, equals and hashCode compare the gradient IntArray by reference, not by
 * contents, so two configurations with equal colors but separate arrays are unequal.
 */
data class AppColorConfiguration(
    val newsTitleColor: ColorGroup,
    val libraryTintColor: ColorGroup,
    val newsBackgroundColor: ColorGroup,
    val thumbnailTitleColor: ColorGroup,
    val libraryBackgroundColor: ColorGroup,
    val productBackgroundColor: ColorGroup,
    val primaryButtonTextColor: ColorGroup,
    val primaryButtonTintColor: ColorGroup,
    val purchaseButtonTextColor: ColorGroup,
    val purchaseButtonTintColor: ColorGroup,
    val mainIssuesBackgroundColor: ColorGroup,
    val secondaryIssuesTitleColor: ColorGroup,
    val issueDetailBackgroundColor: ColorGroup,
    val primaryButtonBackgroundColor: ColorGroup,
    val purchaseButtonBackgroundColor: ColorGroup,
    val secondaryIssuesBackgroundColor: ColorGroup,
    val primaryButtonDisabledTextColor: ColorGroup,
    val purchaseButtonDisabledTextColor: ColorGroup,
    val librarySegmentedControlTintColor: ColorGroup,
    val primaryButtonHighlightedTextColor: ColorGroup,
    val purchaseButtonHighlightedTextColor: ColorGroup,
    val mainIssuesBackgroundGradientColorsArray: IntArray,
    val tabBarColorConfiguration: TabBarColorConfiguration,
    val readerColorConfiguration: ReaderColorConfiguration
)
