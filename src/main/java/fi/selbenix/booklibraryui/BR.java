/*
 * Defines a flat table of int identifiers, one per named UI property such as a color, font,
 * drawable or selector. The values run from 0 to 225 with no gaps and follow the alphabetical
 * order of the names, so every name has a distinct id. Because of this, an array of length 226 can
 * be indexed directly by any of these ids. Every member is a static final int compile-time
 * constant, so the value is copied into each class that reads it. Renumbering therefore needs
 * those readers recompiled, or they keep the old numbers. The class has no methods and no mutable
 * state.
 */
package fi.selbenix.booklibraryui;

/**
 * Holds only static constants, so callers use the class name directly and never need an instance.
 * An id is found by name here, and a name can be recovered from an id only by scanning this list.
 */
public class BR {
    /**
     * Sits at 0 and sorts ahead of every other name, because the underscore character comes before
     * the lowercase letters in character order. Any id that is 0 therefore means this entry and no
     * specific property. Code that starts a real property id at 0 would clash with it.
     */
    public static final int _all = 0;
    /**
     * From here on, each value equals the number of names that sort before it. For example,
     * accentColor has only _all before it, so it gets 1. This rule is what keeps the ids dense and
     * ordered.
     */
    public static final int accentColor = 1;
    public static final int actionBarButtonTintColor = 2;
    public static final int actionBarLabelButtonColor = 3;
    public static final int actionBarLabelButtonFont = 4;
    public static final int actionBarTitleFont = 5;
    public static final int alertMessageFont = 6;
    /**
     * This name describes a time value rather than a color or font, yet it takes its place in the
     * same alphabetical sequence. Every name shares the one numbering, whatever kind of property
     * it describes.
     */
    public static final int audiobooksTotalTimeRemaining = 7;
    public static final int backgroundBorderColor = 8;
    public static final int bookActionsMenuItemFont = 9;
    public static final int bookActionsMenuItemTintColor = 10;
    public static final int bookCoverLoadingBackgroundColor = 11;
    public static final int bookDetailDetailColor = 12;
    public static final int bookDetailTitleColor = 13;
    public static final int bookDetailsBackgroundBottomColor = 14;
    public static final int bookDetailsBackgroundTopColor = 15;
    public static final int bookDetailsBookAuthorColor = 16;
    public static final int bookDetailsBookTitleColor = 17;
    public static final int bookDetailsReviewBackgroundColor = 18;
    public static final int bookDetailsTextColor = 19;
    /**
     * Adding a name shifts later ids. For example, a new bookListItemSubtitleColor sorts before
     * bookListItemTitleColor, since 'S' comes before 'T'. It would take 25, and this entry and
     * every later one would move up by one, ending at 226. Any stored or inlined id past that
     * point would then point at a different property.
     */
    public static final int bookListItemAuthorColor = 20;
    public static final int bookListItemAuthorFont = 21;
    public static final int bookListItemCoverOverlayTitleFont = 22;
    public static final int bookListItemRatingNotRatedColor = 23;
    public static final int bookListItemRatingRatedColor = 24;
    public static final int bookListItemTitleColor = 25;
    public static final int bookListItemTitleFont = 26;
    public static final int borderBackground = 27;
    public static final int bottomTabBarItemFont = 28;
    public static final int buttonBackgroundColor = 29;
    public static final int buttonDisabledColor = 30;
    public static final int buttonSelector = 31;
    public static final int buttonSelectorEmptyLibrary = 32;
    public static final int buttonSelectorSmall = 33;
    public static final int buttonTitle = 34;
    public static final int categoryListDividerColor = 35;
    public static final int categoryListItemColor = 36;
    public static final int categoryListItemFont = 37;
    public static final int categoryListTitleFont = 38;
    /**
     * A shorter name that is a prefix of a longer one sorts first, which also holds elsewhere, as
     * with tabBar and tabBarBackgroundColor. Names here are compared character by character, and
     * the end of a name sorts before any further character.
     */
    public static final int circleShape = 39;
    public static final int circularProgress = 40;
    public static final int compositionItemBookAuthorColor = 41;
    public static final int compositionItemBookAuthorFont = 42;
    public static final int compositionItemBookTitleColor = 43;
    public static final int compositionItemBookTitleFont = 44;
    public static final int compositionItemDefaultTextColor = 45;
    public static final int compositionItemDescriptionColor = 46;
    public static final int compositionItemDescriptionFont = 47;
    public static final int compositionItemPodcastEpisodeCountColor = 48;
    public static final int compositionItemTitleColor = 49;
    public static final int compositionItemTitleFont = 50;
    public static final int compositionItemTitleSmallColor = 51;
    public static final int compositionItemTitleSmallFont = 52;
    public static final int compositionListFeatureItemGradient = 53;
    public static final int defaultActionBarBackgroundColor = 54;
    public static final int defaultActionBarTitleColor = 55;
    public static final int detailAuthorFont = 56;
    public static final int detailBottomDetailTextFont = 57;
    public static final int detailBottomDetailTitleFont = 58;
    public static final int detailButtonFont = 59;
    public static final int detailCoverBackgroundGradient = 60;
    public static final int detailDescriptionFont = 61;
    public static final int detailDownloadProgressBorderColor = 62;
    public static final int detailDownloadProgressCircleColor = 63;
    public static final int detailItemDivider = 64;
    public static final int detailItemDividerColor = 65;
    public static final int detailRateBookTitleFont = 66;
    public static final int detailReviewCountColor = 67;
    public static final int detailReviewCountFont = 68;
    public static final int detailReviewFont = 69;
    public static final int detailReviewTitleFont = 70;
    public static final int detailSecondaryButtonBackground = 71;
    public static final int detailSecondaryButtonContentFont = 72;
    public static final int detailSecondaryButtonFont = 73;
    public static final int detailSecondaryDownload = 74;
    public static final int detailSecondaryGradient = 75;
    public static final int detailSecondaryGradientEnd = 76;
    public static final int detailSecondaryGradientStart = 77;
    public static final int detailSecondaryReadingList = 78;
    public static final int detailSongItemArtistFont = 79;
    public static final int detailSongItemTitleFont = 80;
    public static final int detailTitleFont = 81;
    public static final int detailUpcomingTitleColor = 82;
    public static final int detailUpcomingTitleFont = 83;
    public static final int dragHandleTintColor = 84;
    public static final int editModeButtonFont = 85;
    public static final int editModeDelete = 86;
    public static final int editModeDeleteSelector = 87;
    public static final int editModeSelectAll = 88;
    public static final int editModeSelectAllSelector = 89;
    public static final int emptyLibraryButtonBackgroundColor = 90;
    /**
     * These 18 ids, 96 through 113, form a grid: two buttons (Delete and SelectAll), times three
     * parts (Background, BackgroundStroke, Text), times three states (Default, Disabled, Pressed).
     * Within each button the order is part first, then state, and each state comes in alphabetical
     * order. For example, the SelectAll text in the pressed state is 105 + 2*3 + 2 = 113.
     */
    public static final int emptyLibraryButtonTextColor = 91;
    public static final int emptyLibraryDescriptionColor = 92;
    public static final int emptyLibraryTitle = 93;
    public static final int filterListItemBackgroundColor = 94;
    public static final int filterListItemBackgroundSelectedColor = 95;
    public static final int libraryEditModeDeleteButtonBackgroundDefaultColor = 96;
    public static final int libraryEditModeDeleteButtonBackgroundDisabledColor = 97;
    public static final int libraryEditModeDeleteButtonBackgroundPressedColor = 98;
    public static final int libraryEditModeDeleteButtonBackgroundStrokeDefaultColor = 99;
    public static final int libraryEditModeDeleteButtonBackgroundStrokeDisabledColor = 100;
    public static final int libraryEditModeDeleteButtonBackgroundStrokePressedColor = 101;
    public static final int libraryEditModeDeleteButtonTextDefaultColor = 102;
    public static final int libraryEditModeDeleteButtonTextDisabledColor = 103;
    public static final int libraryEditModeDeleteButtonTextPressedColor = 104;
    public static final int libraryEditModeSelectAllButtonBackgroundDefaultColor = 105;
    public static final int libraryEditModeSelectAllButtonBackgroundDisabledColor = 106;
    public static final int libraryEditModeSelectAllButtonBackgroundPressedColor = 107;
    public static final int libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor = 108;
    public static final int libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor = 109;
    public static final int libraryEditModeSelectAllButtonBackgroundStrokePressedColor = 110;
    public static final int libraryEditModeSelectAllButtonTextDefaultColor = 111;
    /**
     * mainBackgroundColor sorts after every name beginning with "library". That gives it 117,
     * directly after librarySelectedItemOverlayBackgroundColor at 116.
     */
    public static final int libraryEditModeSelectAllButtonTextDisabledColor = 112;
    public static final int libraryEditModeSelectAllButtonTextPressedColor = 113;
    public static final int libraryEmptyLibraryButtonFont = 114;
    public static final int libraryEmptyLibraryDescriptionFont = 115;
    public static final int librarySelectedItemOverlayBackgroundColor = 116;
    public static final int mainBackgroundColor = 117;
    public static final int miniplayerBackgroundColor = 118;
    public static final int miniplayerButtonTint = 119;
    public static final int miniplayerRemainingColor = 120;
    public static final int miniplayerRemainingFont = 121;
    public static final int miniplayerTitleColor = 122;
    public static final int miniplayerTitleFont = 123;
    public static final int musicItemArtistColor = 124;
    public static final int musicItemCaretColor = 125;
    public static final int musicItemTitleColor = 126;
    public static final int playerAuthorFont = 127;
    public static final int playerCoverBackgroundGradient = 128;
    public static final int playerDarkTintColor = 129;
    public static final int playerMainTintColor = 130;
    public static final int playerNoConnectionBackgroundColor = 131;
    public static final int playerNoConnectionColor = 132;
    public static final int playerPlayerBackgroundColor = 133;
    public static final int playerSeekBar = 134;
    public static final int playerSeekBarPositionFont = 135;
    public static final int playerSeekBarProgressBackgroundTintColor = 136;
    public static final int playerSeekBarProgressTintColor = 137;
    public static final int playerSeekBarRemainingFont = 138;
    public static final int playerSeekBarThumbTintColor = 139;
    public static final int playerSheetBackground = 140;
    public static final int playerSheetListItemFont = 141;
    public static final int playerSheetText = 142;
    /**
     * The playerToc names fill 148 through 165. Their sub-groups (background, entry, progress
     * header) sort by the next word after "playerToc", not by screen layout.
     */
    public static final int playerSleepTimerFont = 143;
    public static final int playerSleepTimerOffColor = 144;
    public static final int playerSleepTimerOnColor = 145;
    public static final int playerSpeedButtonFont = 146;
    public static final int playerTitleFont = 147;
    public static final int playerTocBackgroundColor = 148;
    public static final int playerTocEntryDurationFont = 149;
    public static final int playerTocEntryNotPlayableColor = 150;
    public static final int playerTocEntryProgressBarBackgroundTintColor = 151;
    public static final int playerTocEntryProgressBarTintColor = 152;
    public static final int playerTocEntrySelectedBackgroundColor = 153;
    public static final int playerTocEntrySelectedColor = 154;
    public static final int playerTocEntryTitleFont = 155;
    public static final int playerTocEntryUnselectedColor = 156;
    public static final int playerTocProgressHeaderProgress = 157;
    public static final int playerTocProgressHeaderProgressColor = 158;
    public static final int playerTocProgressHeaderRemaining = 159;
    public static final int playerTocProgressHeaderRemainingColor = 160;
    public static final int playerTotalTimeRemainingFont = 161;
    public static final int podcastEpisodeCountFont = 162;
    public static final int podcastListAlternateBackgroundColor = 163;
    public static final int podcastListAlternateTextColor = 164;
    public static final int podcastListMainBackgroundColor = 165;
    /**
     * These 32 ids, 171 through 202, are four reader themes of eight properties each. The themes
     * fall in alphabetical order: Black at 171, Dark at 179, Sepia at 187 and White at 195. Inside
     * each theme, the eight properties keep the same order, so a property sits at its theme base
     * plus a fixed offset. For example, TextColor is offset 6, which makes the Sepia text color
     * 187 + 6 = 193. Adding a property to one theme but not to the others would break this shared
     * offset.
     */
    public static final int podcastListMainTextColor = 166;
    public static final int primaryColor = 167;
    public static final int primaryDarkColor = 168;
    public static final int progressUnitFont = 169;
    public static final int progressValueFont = 170;
    public static final int readerThemeBlackAuxiliaryViewBackgroundColor = 171;
    public static final int readerThemeBlackButtonBorderColor = 172;
    public static final int readerThemeBlackControlTintColor = 173;
    public static final int readerThemeBlackInactiveColor = 174;
    public static final int readerThemeBlackPageColor = 175;
    public static final int readerThemeBlackSelectedButtonBorderColor = 176;
    public static final int readerThemeBlackTextColor = 177;
    public static final int readerThemeBlackTocEntryTitleColor = 178;
    public static final int readerThemeDarkAuxiliaryViewBackgroundColor = 179;
    public static final int readerThemeDarkButtonBorderColor = 180;
    public static final int readerThemeDarkControlTintColor = 181;
    public static final int readerThemeDarkInactiveColor = 182;
    public static final int readerThemeDarkPageColor = 183;
    public static final int readerThemeDarkSelectedButtonBorderColor = 184;
    public static final int readerThemeDarkTextColor = 185;
    public static final int readerThemeDarkTocEntryTitleColor = 186;
    public static final int readerThemeSepiaAuxiliaryViewBackgroundColor = 187;
    public static final int readerThemeSepiaButtonBorderColor = 188;
    public static final int readerThemeSepiaControlTintColor = 189;
    public static final int readerThemeSepiaInactiveColor = 190;
    public static final int readerThemeSepiaPageColor = 191;
    public static final int readerThemeSepiaSelectedButtonBorderColor = 192;
    public static final int readerThemeSepiaTextColor = 193;
    public static final int readerThemeSepiaTocEntryTitleColor = 194;
    public static final int readerThemeWhiteAuxiliaryViewBackgroundColor = 195;
    public static final int readerThemeWhiteButtonBorderColor = 196;
    public static final int readerThemeWhiteControlTintColor = 197;
    public static final int readerThemeWhiteInactiveColor = 198;
    public static final int readerThemeWhitePageColor = 199;
    public static final int readerThemeWhiteSelectedButtonBorderColor = 200;
    public static final int readerThemeWhiteTextColor = 201;
    public static final int readerThemeWhiteTocEntryTitleColor = 202;
    /**
     * These seven ids, 208 through 214, cover the fill, stroke and tint of the secondary button,
     * each selected and unselected, plus its one text color. Text sorts between Stroke and Tint,
     * so the pairs are not all adjacent.
     */
    public static final int removeCircleTintColor = 203;
    public static final int reviewButtonTitle = 204;
    public static final int searchFieldBackground = 205;
    public static final int searchFieldContainerBackgroundColor = 206;
    public static final int searchViewFont = 207;
    public static final int secondaryButtonFillSelectedColor = 208;
    public static final int secondaryButtonFillUnselectedColor = 209;
    public static final int secondaryButtonStrokeSelectedColor = 210;
    public static final int secondaryButtonStrokeUnselectedColor = 211;
    public static final int secondaryButtonTextColor = 212;
    public static final int secondaryButtonTintSelectedColor = 213;
    public static final int secondaryButtonTintUnselectedColor = 214;
    /**
     * The tabBar entries run from 220 to 223. tabBar sorts before tabBarBackgroundColor because it
     * is that name's prefix.
     */
    public static final int segmentedControlCheckedFont = 215;
    public static final int segmentedControlFont = 216;
    public static final int segmentedControlTintColor = 217;
    public static final int segmentedControlUncheckedFont = 218;
    public static final int smallIconTint = 219;
    public static final int tabBar = 220;
    public static final int tabBarBackgroundColor = 221;
    public static final int tabBarTintSelectedColor = 222;
    public static final int tabBarTintUnselectedColor = 223;
    public static final int transparentColor = 224;
    /**
     * This is the last name alphabetically and holds the highest id, 225. A new name that sorts
     * after it would get 226 without shifting any existing id. A name that sorts anywhere earlier
     * renumbers everything that follows it.
     */
    public static final int unselectedColor = 225;

}
