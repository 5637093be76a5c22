/*
 * Declares how binding code gets its styling values. The outer interface declares no methods of
 * its own and only groups two independent nested interfaces. One returns Integer values, each
 * keyed by a screen element and often by its state. The other returns android.graphics.Typeface
 * instances. A caller that styles both colors and text needs an implementation of each, and
 * nothing here fixes any call order, shared state or defaults, so each value and its lifetime come
 * from the implementation.
 */
package fi.selbenix.booklibraryui.binding;

import android.graphics.Typeface;

/**
 * Types nested in an interface are implicitly public and static, so code refers to them as
 * DataBindingValueProvider.Colors and DataBindingValueProvider.Fonts and can implement either one
 * without implementing this outer type.
 */
public interface DataBindingValueProvider {
    /**
     * Every getter returns the boxed Integer rather than int, so an implementation may return
     * null. A caller that auto-unboxes the result into an int variable or parameter would then
     * throw NullPointerException, so any null check belongs before the unboxing. There are no
     * default methods, so adding a getter forces every implementer to add it too.
     */
    interface Colors {
        /**
         * Like every getter in both nested interfaces, this takes no arguments, so a value can
         * only vary by view, state or configuration if the implementation consults its own fields.
         */
        Integer getTransparentColor();
        Integer getPrimaryColor();
        Integer getPrimaryDarkColor();
        Integer getAccentColor();
        Integer getSearchFieldContainerBackgroundColor();
        Integer getSecondaryButtonTextColor();
        Integer getSecondaryButtonFillUnselectedColor();
        Integer getSecondaryButtonStrokeUnselectedColor();
        Integer getSecondaryButtonFillSelectedColor();
        Integer getSecondaryButtonStrokeSelectedColor();
        Integer getSecondaryButtonTintUnselectedColor();
        Integer getSecondaryButtonTintSelectedColor();
        Integer getDefaultActionBarTitleColor();
        Integer getActionBarButtonTintColor();
        Integer getActionBarLabelButtonColor();
        Integer getButtonBackgroundColor();
        Integer getUnselectedColor();
        Integer getTabBarTintSelectedColor();
        Integer getTabBarTintUnselectedColor();
        Integer getButtonDisabledColor();
        Integer getCompositionItemTitleColor();
        Integer getCompositionItemDescriptionColor();
        Integer getCompositionItemBookTitleColor();
        Integer getCompositionItemBookAuthorColor();
        Integer getCompositionItemPodcastEpisodeCountColor();
        Integer getCompositionItemTitleSmallColor();
        Integer getCompositionItemDefaultTextColor();
        Integer getCategoryListDividerColor();
        Integer getCategoryListItemColor();
        Integer getBookListItemTitleColor();
        Integer getBookListItemAuthorColor();
        /**
         * The rated and not-rated states have separate values, and choosing between them is left
         * to the caller.
         */
        Integer getBookListItemRatingNotRatedColor();
        Integer getBookListItemRatingRatedColor();
        Integer getBookActionsMenuItemTintColor();
        /**
         * The reader getters form four parallel blocks of eight, one block per theme name, with
         * the same eight roles in the same order; a new role has to be added to all four blocks
         * for every theme to stay complete.
         */
        Integer getReaderThemeWhitePageColor();
        Integer getReaderThemeWhiteTextColor();
        Integer getReaderThemeWhiteControlTintColor();
        Integer getReaderThemeWhiteAuxiliaryViewBackgroundColor();
        Integer getReaderThemeWhiteSelectedButtonBorderColor();
        Integer getReaderThemeWhiteButtonBorderColor();
        Integer getReaderThemeWhiteInactiveColor();
        Integer getReaderThemeWhiteTocEntryTitleColor();
        Integer getReaderThemeSepiaPageColor();
        Integer getReaderThemeSepiaTextColor();
        Integer getReaderThemeSepiaControlTintColor();
        Integer getReaderThemeSepiaAuxiliaryViewBackgroundColor();
        Integer getReaderThemeSepiaSelectedButtonBorderColor();
        Integer getReaderThemeSepiaButtonBorderColor();
        Integer getReaderThemeSepiaInactiveColor();
        Integer getReaderThemeSepiaTocEntryTitleColor();
        Integer getReaderThemeBlackPageColor();
        Integer getReaderThemeBlackTextColor();
        Integer getReaderThemeBlackControlTintColor();
        Integer getReaderThemeBlackAuxiliaryViewBackgroundColor();
        Integer getReaderThemeBlackSelectedButtonBorderColor();
        Integer getReaderThemeBlackButtonBorderColor();
        Integer getReaderThemeBlackInactiveColor();
        Integer getReaderThemeBlackTocEntryTitleColor();
        Integer getReaderThemeDarkPageColor();
        Integer getReaderThemeDarkTextColor();
        Integer getReaderThemeDarkControlTintColor();
        Integer getReaderThemeDarkAuxiliaryViewBackgroundColor();
        Integer getReaderThemeDarkSelectedButtonBorderColor();
        Integer getReaderThemeDarkButtonBorderColor();
        Integer getReaderThemeDarkInactiveColor();
        Integer getReaderThemeDarkTocEntryTitleColor();
        Integer getBookDetailsBookTitleColor();
        Integer getBookDetailsBookAuthorColor();
        Integer getBookDetailsTextColor();
        Integer getBookDetailsBackgroundTopColor();
        Integer getBookDetailsBackgroundBottomColor();
        Integer getBookDetailDetailColor();
        Integer getBookDetailTitleColor();

        Integer getFilterListItemBackgroundColor();
        Integer getFilterListItemBackgroundSelectedColor();

        /**
         * The thumb, the progress and the progress background come from three separate getters, so
         * each part of the seek bar can take its own value.
         */
        Integer getPlayerSeekBarThumbTintColor();
        Integer getPlayerSeekBarProgressTintColor();
        Integer getPlayerSeekBarProgressBackgroundTintColor();

        Integer getSegmentedControlTintColor();

        /**
         * These nine getters form a grid of three parts (background, stroke, text) by three states
         * (default, disabled, pressed). The select-all block below repeats the same grid, so the
         * two buttons can be styled alike or apart.
         */
        Integer getLibraryEditModeDeleteButtonBackgroundDefaultColor();
        Integer getLibraryEditModeDeleteButtonBackgroundDisabledColor();
        Integer getLibraryEditModeDeleteButtonBackgroundPressedColor();
        Integer getLibraryEditModeDeleteButtonBackgroundStrokeDefaultColor();
        Integer getLibraryEditModeDeleteButtonBackgroundStrokeDisabledColor();
        Integer getLibraryEditModeDeleteButtonBackgroundStrokePressedColor();
        Integer getLibraryEditModeDeleteButtonTextDefaultColor();
        Integer getLibraryEditModeDeleteButtonTextDisabledColor();
        Integer getLibraryEditModeDeleteButtonTextPressedColor();

        /**
         * Mirrors the delete-button grid one for one, so a state added to one block should also be
         * added to the other to keep them in step.
         */
        Integer getLibraryEditModeSelectAllButtonBackgroundDefaultColor();
        Integer getLibraryEditModeSelectAllButtonBackgroundDisabledColor();
        Integer getLibraryEditModeSelectAllButtonBackgroundPressedColor();
        Integer getLibraryEditModeSelectAllButtonBackgroundStrokeDefaultColor();
        Integer getLibraryEditModeSelectAllButtonBackgroundStrokeDisabledColor();
        Integer getLibraryEditModeSelectAllButtonBackgroundStrokePressedColor();
        Integer getLibraryEditModeSelectAllButtonTextDefaultColor();
        Integer getLibraryEditModeSelectAllButtonTextDisabledColor();
        Integer getLibraryEditModeSelectAllButtonTextPressedColor();

        Integer getLibrarySelectedItemOverlayBackgroundColor();
        Integer getRemoveCircleTintColor();

        Integer getPlayerNoConnectionColor();
        Integer getPlayerNoConnectionBackgroundColor();
        Integer getPlayerMainTintColor();
        Integer getPlayerDarkTintColor();
        Integer getPlayerSleepTimerOnColor();
        Integer getPlayerSleepTimerOffColor();
        Integer getPlayerPlayerBackgroundColor();
        Integer getPlayerTocBackgroundColor();
        /**
         * An entry has three text states (unselected, selected, not playable), each with its own
         * getter, and the selected background is kept separate from the selected text value.
         */
        Integer getPlayerTocEntryUnselectedColor();
        Integer getPlayerTocEntrySelectedColor();
        Integer getPlayerTocEntryNotPlayableColor();
        Integer getPlayerTocEntrySelectedBackgroundColor();
        Integer getPlayerTocEntryProgressBarTintColor();
        Integer getPlayerTocEntryProgressBarBackgroundTintColor();
        Integer getPlayerTocProgressHeaderProgressColor();
        Integer getPlayerTocProgressHeaderRemainingColor();

        Integer getBookCoverLoadingBackgroundColor();

        Integer getTabBarBackgroundColor();

        Integer getMainBackgroundColor();

        Integer getBackgroundBorderColor();

        Integer getDefaultActionBarBackgroundColor();

        // Book Details
        Integer getDetailSecondaryGradientStart();
        /**
         * The gradient start and end are separate values, so a caller drawing the gradient needs
         * both.
         */
        Integer getDetailSecondaryGradientEnd();
        Integer getDetailUpcomingTitleColor();
        Integer getDetailDownloadProgressCircleColor();
        Integer getDetailDownloadProgressBorderColor();
        Integer getDetailReviewCountColor();
        Integer getBookDetailsReviewBackgroundColor();
        Integer getDetailItemDividerColor();

        /**
         * Unlike most getters here, these names carry no Color suffix, yet they return the same
         * Integer type as the rest of this interface.
         */
        Integer getMiniplayerButtonTint();
        Integer getMiniplayerTitleColor();
        Integer getMiniplayerRemainingColor();
        Integer getMiniplayerBackgroundColor();

        // Podcast list screen
        Integer getPodcastListMainTextColor();
        Integer getPodcastListMainBackgroundColor();
        Integer getPodcastListAlternateTextColor();
        Integer getPodcastListAlternateBackgroundColor();

        /**
         * These two are also named without the Color suffix and still return Integer.
         */
        Integer getPlayerSheetText();
        Integer getPlayerSheetBackground();
        Integer getDragHandleTintColor();

        Integer getMusicItemTitleColor();
        Integer getMusicItemArtistColor();
        Integer getMusicItemCaretColor();
        Integer getSmallIconTint();

        Integer getEmptyLibraryDescriptionColor();
        Integer getEmptyLibraryButtonBackgroundColor();
        Integer getEmptyLibraryButtonTextColor();
    }

    /**
     * Returns android.graphics.Typeface objects directly, so the implementation alone decides
     * whether an instance is created on each call or shared between calls. Like Colors, it has no
     * default methods, so each addition must be implemented everywhere.
     */
    interface Fonts {
        Typeface getBottomTabBarItemFont();
        Typeface getDetailTitleFont();
        Typeface getDetailAuthorFont();
        Typeface getDetailDescriptionFont();
        Typeface getDetailReviewTitleFont();
        Typeface getDetailReviewCountFont();
        Typeface getDetailReviewFont();
        Typeface getDetailButtonFont();
        Typeface getDetailSecondaryButtonFont();
        Typeface getDetailSecondaryButtonContentFont();

        Typeface getSearchViewFont();
        Typeface getCompositionItemTitleFont();
        Typeface getCompositionItemTitleSmallFont();
        Typeface getCompositionItemBookTitleFont();
        Typeface getCompositionItemBookAuthorFont();
        Typeface getCompositionItemDescriptionFont();
        Typeface getPodcastEpisodeCountFont();
        Typeface getProgressUnitFont();
        Typeface getProgressValueFont();
        Typeface getDetailRateBookTitleFont();
        Typeface getCategoryListTitleFont();
        Typeface getCategoryListItemFont();
        Typeface getBookListItemTitleFont();
        Typeface getBookListItemAuthorFont();
        Typeface getBookListItemCoverOverlayTitleFont();
        Typeface getBookActionsMenuItemFont();
        Typeface getDetailSongItemTitleFont();
        Typeface getDetailSongItemArtistFont();
        Typeface getDetailBottomDetailTitleFont();
        Typeface getDetailBottomDetailTextFont();
        Typeface getDetailUpcomingTitleFont();
        Typeface getEditModeButtonFont();
        Typeface getAlertMessageFont();
        Typeface getActionBarTitleFont();
        Typeface getActionBarLabelButtonFont();
        /**
         * One general font plus one for each of the checked and unchecked states, which lets
         * segments in different states use different faces.
         */
        Typeface getSegmentedControlFont();
        Typeface getSegmentedControlCheckedFont();
        Typeface getSegmentedControlUncheckedFont();

        Typeface getPlayerTitleFont();
        Typeface getPlayerAuthorFont();
        Typeface getPlayerSeekBarPositionFont();
        Typeface getPlayerSeekBarRemainingFont();
        Typeface getPlayerTotalTimeRemainingFont();
        Typeface getPlayerSpeedButtonFont();
        Typeface getPlayerSleepTimerFont();
        Typeface getPlayerTocEntryDurationFont();
        Typeface getPlayerTocEntryTitleFont();
        /**
         * These two names end without Font but both return Typeface; they pair with the progress
         * and remaining color getters in Colors.
         */
        Typeface getPlayerTocProgressHeaderProgress();
        Typeface getPlayerTocProgressHeaderRemaining();
        Typeface getMiniplayerTitleFont();
        Typeface getMiniplayerRemainingFont();

        Typeface getPlayerSheetListItemFont();

        /**
         * These pair with the empty-library description and button color getters at the end of
         * Colors.
         */
        Typeface getLibraryEmptyLibraryDescriptionFont();
        Typeface getLibraryEmptyLibraryButtonFont();
    }

}
