/*
 * Supplies a fixed debug palette for the Colors part of DataBindingValueProvider. Every color slot
 * maps to one of six android.graphics.Color constants: blue, red, green, yellow, cyan or magenta.
 * The class holds no state and has no required call order, and each getter returns the same
 * autoboxed ARGB int on every call. Since six values cover well over a hundred slots, many
 * unrelated elements share a color. The comments below point out where related slots match or
 * differ, which decides whether two parts of the UI can be told apart on screen.
 */
package fi.selbenix.booklibraryui.binding;

import android.graphics.Color;

/**
 * Final and stateless, so any instance can stand in for another. No getter ever returns null,
 * because each one boxes a compile-time Color constant.
 */
public final class DebugColorProvider implements DataBindingValueProvider.Colors {
    /**
     * Accent resolves to BLUE, the same value as the action bar button tint below, so
     * accent-tinted elements and action bar icon buttons share one color.
     */
    @Override
    public Integer getAccentColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getActionBarButtonTintColor() {
        return Color.BLUE;
    }

    /**
     * Label buttons get RED while icon buttons are tinted BLUE, so the two kinds of action bar
     * button stay distinct.
     */
    @Override
    public Integer getActionBarLabelButtonColor() {
        return Color.RED;
    }

    @Override
    public Integer getBackgroundBorderColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getBookActionsMenuItemTintColor() {
        return Color.YELLOW;
    }

    /**
     * The cover-loading placeholder is MAGENTA, the same value getMainBackgroundColor returns.
     */
    @Override
    public Integer getBookCoverLoadingBackgroundColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getBookDetailDetailColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getBookDetailTitleColor() {
        return Color.RED;
    }

    /**
     * The bottom is GREEN and the top (next getter) is RED, so a gradient built from this pair
     * runs red at the top to green at the bottom.
     */
    @Override
    public Integer getBookDetailsBackgroundBottomColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getBookDetailsBackgroundTopColor() {
        return Color.RED;
    }

    /**
     * Author YELLOW with title BLUE repeats the book list item pair (getBookListItemAuthorColor
     * and getBookListItemTitleColor).
     */
    @Override
    public Integer getBookDetailsBookAuthorColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getBookDetailsBookTitleColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getBookDetailsReviewBackgroundColor() {
        return Color.RED;
    }

    @Override
    public Integer getBookDetailsTextColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getBookListItemAuthorColor() {
        return Color.YELLOW;
    }

    /**
     * Not-rated is RED and rated is GREEN, so code that chooses between the two by rating state
     * gets clearly different results.
     */
    @Override
    public Integer getBookListItemRatingNotRatedColor() {
        return Color.RED;
    }

    @Override
    public Integer getBookListItemRatingRatedColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getBookListItemTitleColor() {
        return Color.BLUE;
    }

    /**
     * The enabled button background is MAGENTA and the disabled one is YELLOW.
     */
    @Override
    public Integer getButtonBackgroundColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getButtonDisabledColor() {
        return Color.YELLOW;
    }

    /**
     * Divider and item text both return CYAN.
     */
    @Override
    public Integer getCategoryListDividerColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getCategoryListItemColor() {
        return Color.CYAN;
    }

    /**
     * Book title is YELLOW and author is CYAN. The default text, description and title getters all
     * return BLUE, so only the small title (GREEN) and the podcast episode count (RED) differ
     * among the general composition texts.
     */
    @Override
    public Integer getCompositionItemBookAuthorColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getCompositionItemBookTitleColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getCompositionItemDefaultTextColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getCompositionItemDescriptionColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getCompositionItemPodcastEpisodeCountColor() {
        return Color.RED;
    }

    @Override
    public Integer getCompositionItemTitleColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getCompositionItemTitleSmallColor() {
        return Color.GREEN;
    }

    /**
     * Action bar background GREEN with title BLUE.
     */
    @Override
    public Integer getDefaultActionBarBackgroundColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getDefaultActionBarTitleColor() {
        return Color.BLUE;
    }

    /**
     * The download progress border is CYAN and the circle is MAGENTA. The detail item divider
     * further down is MAGENTA as well.
     */
    @Override
    public Integer getDetailDownloadProgressBorderColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getDetailDownloadProgressCircleColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getDetailItemDividerColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getDetailReviewCountColor() {
        return Color.RED;
    }

    /**
     * The secondary gradient runs from BLUE (start, next getter) to YELLOW (end).
     */
    @Override
    public Integer getDetailSecondaryGradientEnd() {
        return Color.YELLOW;
    }

    @Override
    public Integer getDetailSecondaryGradientStart() {
        return Color.BLUE;
    }

    @Override
    public Integer getDetailUpcomingTitleColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getDragHandleTintColor() {
        return Color.YELLOW;
    }

    /**
     * The empty-library button uses a GREEN background with BLUE text, and the description below
     * it is YELLOW.
     */
    @Override
    public Integer getEmptyLibraryButtonBackgroundColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getEmptyLibraryButtonTextColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getEmptyLibraryDescriptionColor() {
        return Color.YELLOW;
    }

    /**
     * The filter item background changes from YELLOW to MAGENTA when the item is selected.
     */
    @Override
    public Integer getFilterListItemBackgroundColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getFilterListItemBackgroundSelectedColor() {
        return Color.MAGENTA;
    }

    /**
     * The delete button background uses the triple default BLUE, disabled GREEN, pressed RED. The
     * three stroke getters that follow repeat the same triple, so each state's stroke matches its
     * background.
     */
    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundDefaultColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundDisabledColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundPressedColor() {
        return Color.RED;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundStrokeDefaultColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundStrokeDisabledColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonBackgroundStrokePressedColor() {
        return Color.RED;
    }

    /**
     * Delete button text runs MAGENTA, CYAN, YELLOW for default, disabled and pressed. In every
     * state it differs from both the background and the stroke.
     */
    @Override
    public Integer getLibraryEditModeDeleteButtonTextDefaultColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonTextDisabledColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getLibraryEditModeDeleteButtonTextPressedColor() {
        return Color.YELLOW;
    }

    /**
     * The select-all background uses the same BLUE, GREEN, RED triple as the delete button
     * background.
     */
    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundDefaultColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundDisabledColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundPressedColor() {
        return Color.RED;
    }

    /**
     * The select-all stroke runs MAGENTA, CYAN, YELLOW, equal state for state to the select-all
     * text getters below. For the delete button, the stroke follows the background instead.
     */
    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundStrokeDefaultColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundStrokeDisabledColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonBackgroundStrokePressedColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonTextDefaultColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonTextDisabledColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getLibraryEditModeSelectAllButtonTextPressedColor() {
        return Color.YELLOW;
    }

    /**
     * The selected-item overlay is MAGENTA, the same value as the main background in the next
     * getter.
     */
    @Override
    public Integer getLibrarySelectedItemOverlayBackgroundColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getMainBackgroundColor() {
        return Color.MAGENTA;
    }

    /**
     * The four miniplayer slots are all distinct: background RED, button tint YELLOW, remaining
     * BLUE and title GREEN.
     */
    @Override
    public Integer getMiniplayerBackgroundColor() {
        return Color.RED;
    }

    @Override
    public Integer getMiniplayerButtonTint() {
        return Color.YELLOW;
    }

    @Override
    public Integer getMiniplayerRemainingColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getMiniplayerTitleColor() {
        return Color.GREEN;
    }

    /**
     * Music items use CYAN for the artist, MAGENTA for the caret and YELLOW for the title.
     */
    @Override
    public Integer getMusicItemArtistColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getMusicItemCaretColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getMusicItemTitleColor() {
        return Color.YELLOW;
    }

    /**
     * Dark tint is MAGENTA and main tint is CYAN.
     */
    @Override
    public Integer getPlayerDarkTintColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getPlayerMainTintColor() {
        return Color.CYAN;
    }

    /**
     * The no-connection background is BLUE with GREEN text. The player background in the getter
     * after it is also BLUE.
     */
    @Override
    public Integer getPlayerNoConnectionBackgroundColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getPlayerNoConnectionColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getPlayerPlayerBackgroundColor() {
        return Color.BLUE;
    }

    /**
     * The seek bar uses a BLUE track, GREEN progress and a RED thumb. The table-of-contents entry
     * progress bar reuses the same BLUE background and GREEN tint.
     */
    @Override
    public Integer getPlayerSeekBarProgressBackgroundTintColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getPlayerSeekBarProgressTintColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getPlayerSeekBarThumbTintColor() {
        return Color.RED;
    }

    /**
     * The player sheet draws CYAN text on a YELLOW background.
     */
    @Override
    public Integer getPlayerSheetBackground() {
        return Color.YELLOW;
    }

    @Override
    public Integer getPlayerSheetText() {
        return Color.CYAN;
    }

    /**
     * The sleep timer shows RED when off and MAGENTA when on.
     */
    @Override
    public Integer getPlayerSleepTimerOffColor() {
        return Color.RED;
    }

    @Override
    public Integer getPlayerSleepTimerOnColor() {
        return Color.MAGENTA;
    }

    /**
     * The table-of-contents background is YELLOW, the same value as the selected entry color
     * below. The selected entry background, however, is RED.
     */
    @Override
    public Integer getPlayerTocBackgroundColor() {
        return Color.YELLOW;
    }

    /**
     * A not-playable entry is MAGENTA, a selected entry is YELLOW on RED, and an unselected entry
     * is CYAN, so all three entry states differ.
     */
    @Override
    public Integer getPlayerTocEntryNotPlayableColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getPlayerTocEntryProgressBarBackgroundTintColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getPlayerTocEntryProgressBarTintColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getPlayerTocEntrySelectedBackgroundColor() {
        return Color.RED;
    }

    @Override
    public Integer getPlayerTocEntrySelectedColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getPlayerTocEntryUnselectedColor() {
        return Color.CYAN;
    }

    /**
     * In the table-of-contents header, progress is YELLOW and remaining is CYAN.
     */
    @Override
    public Integer getPlayerTocProgressHeaderProgressColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getPlayerTocProgressHeaderRemainingColor() {
        return Color.CYAN;
    }

    /**
     * Alternate podcast rows use YELLOW text on CYAN, and main rows use MAGENTA text on GREEN.
     */
    @Override
    public Integer getPodcastListAlternateBackgroundColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getPodcastListAlternateTextColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getPodcastListMainBackgroundColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getPodcastListMainTextColor() {
        return Color.MAGENTA;
    }

    /**
     * Primary is RED and primary dark is GREEN.
     */
    @Override
    public Integer getPrimaryColor() {
        return Color.RED;
    }

    @Override
    public Integer getPrimaryDarkColor() {
        return Color.GREEN;
    }

    /**
     * The black reader theme has eight slots. Text is MAGENTA on a RED page, with control tint
     * equal to the text and TOC entry title equal to the page. The white theme's eight getters
     * return identical values slot for slot, so black and white cannot be told apart under this
     * provider.
     */
    @Override
    public Integer getReaderThemeBlackAuxiliaryViewBackgroundColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getReaderThemeBlackButtonBorderColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getReaderThemeBlackControlTintColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getReaderThemeBlackInactiveColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getReaderThemeBlackPageColor() {
        return Color.RED;
    }

    @Override
    public Integer getReaderThemeBlackSelectedButtonBorderColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getReaderThemeBlackTextColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getReaderThemeBlackTocEntryTitleColor() {
        return Color.RED;
    }

    /**
     * In the dark reader theme, text is YELLOW on a CYAN page. Control tint equals the text and
     * the TOC entry title equals the page, the same pattern as the black theme but with different
     * colors.
     */
    @Override
    public Integer getReaderThemeDarkAuxiliaryViewBackgroundColor() {
        return Color.RED;
    }

    @Override
    public Integer getReaderThemeDarkButtonBorderColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getReaderThemeDarkControlTintColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getReaderThemeDarkInactiveColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getReaderThemeDarkPageColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getReaderThemeDarkSelectedButtonBorderColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getReaderThemeDarkTextColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getReaderThemeDarkTocEntryTitleColor() {
        return Color.CYAN;
    }

    /**
     * In the sepia reader theme, text is GREEN on a BLUE page. Control tint again equals the text
     * and the TOC entry title equals the page.
     */
    @Override
    public Integer getReaderThemeSepiaAuxiliaryViewBackgroundColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getReaderThemeSepiaButtonBorderColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getReaderThemeSepiaControlTintColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getReaderThemeSepiaInactiveColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getReaderThemeSepiaPageColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getReaderThemeSepiaSelectedButtonBorderColor() {
        return Color.RED;
    }

    @Override
    public Integer getReaderThemeSepiaTextColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getReaderThemeSepiaTocEntryTitleColor() {
        return Color.BLUE;
    }

    /**
     * The white reader theme's slots match the black theme's exactly: BLUE, YELLOW, MAGENTA,
     * GREEN, RED, CYAN, MAGENTA, RED.
     */
    @Override
    public Integer getReaderThemeWhiteAuxiliaryViewBackgroundColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getReaderThemeWhiteButtonBorderColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getReaderThemeWhiteControlTintColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getReaderThemeWhiteInactiveColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getReaderThemeWhitePageColor() {
        return Color.RED;
    }

    @Override
    public Integer getReaderThemeWhiteSelectedButtonBorderColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getReaderThemeWhiteTextColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getReaderThemeWhiteTocEntryTitleColor() {
        return Color.RED;
    }

    @Override
    public Integer getRemoveCircleTintColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getSearchFieldContainerBackgroundColor() {
        return Color.CYAN;
    }

    /**
     * Secondary button fill changes GREEN to RED, stroke changes MAGENTA to CYAN, and tint changes
     * YELLOW to BLUE from selected to unselected. Text stays CYAN in both states, the same value
     * as the unselected stroke.
     */
    @Override
    public Integer getSecondaryButtonFillSelectedColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getSecondaryButtonFillUnselectedColor() {
        return Color.RED;
    }

    @Override
    public Integer getSecondaryButtonStrokeSelectedColor() {
        return Color.MAGENTA;
    }

    @Override
    public Integer getSecondaryButtonStrokeUnselectedColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getSecondaryButtonTextColor() {
        return Color.CYAN;
    }

    @Override
    public Integer getSecondaryButtonTintSelectedColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getSecondaryButtonTintUnselectedColor() {
        return Color.BLUE;
    }

    @Override
    public Integer getSegmentedControlTintColor() {
        return Color.YELLOW;
    }

    @Override
    public Integer getSmallIconTint() {
        return Color.RED;
    }

    /**
     * The tab bar background is RED, with a GREEN tint when selected and BLUE when unselected.
     */
    @Override
    public Integer getTabBarBackgroundColor() {
        return Color.RED;
    }

    @Override
    public Integer getTabBarTintSelectedColor() {
        return Color.GREEN;
    }

    @Override
    public Integer getTabBarTintUnselectedColor() {
        return Color.BLUE;
    }

    /**
     * Color.MAGENTA has full alpha, so this slot yields an opaque color.
     */
    @Override
    public Integer getTransparentColor() {
        return Color.MAGENTA;
    }

    /**
     * The generic unselected color is YELLOW, which differs from the tab bar and secondary button
     * unselected values.
     */
    @Override
    public Integer getUnselectedColor() {
        return Color.YELLOW;
    }
}
