/*
 * Supplies colors and typefaces for the book library UI's data binding. It draws a handful of them
 * from the app configuration held by the user profile and returns null for the rest. Three private
 * getters walk userProfile.appConfig down to the books config, its fonts and the miniplayer config
 * on every call, so each lookup sees the configuration the profile holds at that moment and
 * nothing is cached. Many public slots forward to a few base methods, chiefly getPrimaryColor,
 * getPrimaryDarkColor, getAccentColor and getPlayerMainTintColor, so changing a base method
 * changes every slot that forwards to it. Themed colors go through colorForCurrentTheme with the
 * stored context, while some read a fixed light or dark member directly.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface

import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.optionalTypeface
import fi.selbenix.maggio.library.io.model.MiniplayerConfig

/**
 * Implements both the Colors and Fonts provider interfaces in one object, so a single instance can
 * serve either kind of lookup. The context is used only to resolve theme-dependent colors, and the
 * user profile is the only source of configured values.
 */
class BooksResourceProvider(private val context: Context, private val userProfile: UserProfile) : DataBindingValueProvider.Colors, DataBindingValueProvider.Fonts {

    /**
     * Null when the profile has no app config or the app config has no books config; every
     * books-based color below then short-circuits to null through the safe calls. Being a computed
     * getter, it re-reads userProfile.appConfig on each access.
     */
    private val booksConfig: BooksConfig?
        get() = userProfile.appConfig?.booksConfig

    /**
     * Fonts sub-config of booksConfig; null whenever booksConfig is null, so every configured font
     * method then passes null into optionalTypeface.
     */
    private val booksFonts: BooksConfig.Fonts?
        get() = booksConfig?.fonts

    /**
     * Read straight from the app config, independent of booksConfig, so the miniplayer and
     * table-of-contents progress colors can be present even when the books config is absent, and
     * the other way round.
     */
    private val miniplayerConfig: MiniplayerConfig?
        get() = userProfile.appConfig?.miniplayerConfig

    /**
     * Null here and in the other unconfigured slots means this provider supplies no value for that
     * key; nothing in the profile is read.
     */
    override fun getSecondaryButtonFillSelectedColor(): Int? {
        return null
    }

    override fun getSecondaryButtonFillUnselectedColor(): Int? {
        return null
    }

    override fun getSecondaryButtonTextColor(): Int? {
        return null
    }

    override fun getSecondaryButtonStrokeUnselectedColor(): Int? {
        return null
    }

    override fun getSmallIconTint(): Int? {
        return null
    }

    //<editor-fold desc="Colors">
    override fun getTabBarTintSelectedColor(): Int? {
        return null
    }

    override fun getUnselectedColor(): Int? {
        return null
    }

    override fun getTransparentColor(): Int? {
        return null
    }

    override fun getPlayerSheetBackground(): Int? {
        return null
    }

    override fun getPlayerSheetText(): Int? {
        return null
    }

    override fun getAccentColor(): Int? {
        // Takes the light member of the tint color directly instead of calling
        // colorForCurrentTheme, so the result does not depend on the context's theme.
        // getMusicItemCaretColor forwards here.
        return booksConfig?.tintColor?.light
    }

    override fun getTabBarTintUnselectedColor(): Int? {
        return null
    }

    override fun getButtonBackgroundColor(): Int? {
        return null
    }

    override fun getButtonDisabledColor(): Int? {
        // A fixed platform constant that is not read from any config, so it is non-null even when
        // the profile has no app config at all.
        return Color.GRAY
    }

    override fun getSecondaryButtonStrokeSelectedColor(): Int? {
        return null
    }

    override fun getSecondaryButtonTintUnselectedColor(): Int? {
        return null
    }

    override fun getSecondaryButtonTintSelectedColor(): Int? {
        return null
    }

    override fun getBackgroundBorderColor(): Int? {
        return null
    }

    override fun getDefaultActionBarBackgroundColor(): Int? {
        return null
    }

    override fun getPlayerNoConnectionColor(): Int? {
        return null
    }

    override fun getPlayerNoConnectionBackgroundColor(): Int? {
        return null
    }

    override fun getMiniplayerTitleColor(): Int? {
        // The miniplayer title, button tint and remaining-time color all resolve the same
        // miniplayer tintColor against the context, so they always match one another. Giving one
        // of them its own color means reading a different config field.
        return miniplayerConfig?.tintColor?.colorForCurrentTheme(context)
    }

    override fun getMiniplayerButtonTint(): Int? {
        return miniplayerConfig?.tintColor?.colorForCurrentTheme(context)
    }

    override fun getMiniplayerBackgroundColor(): Int? {
        // The background comes from a separate miniplayer field, so it can differ from the tint
        // used for the title and buttons.
        return miniplayerConfig?.backgroundColor?.colorForCurrentTheme(context)
    }

    override fun getTabBarBackgroundColor(): Int? {
        return null
    }

    override fun getMainBackgroundColor(): Int? {
        // Forwards to getPrimaryColor, the themed books background. Example: with no app config,
        // booksConfig is null, getPrimaryColor returns null and so does this method. With a
        // background color configured, this method, both book-details background ends and the
        // action bar button tint all return the same value.
        return getPrimaryColor()
    }

    override fun getPlayerPlayerBackgroundColor(): Int? {
        return null
    }

    override fun getPlayerMainTintColor(): Int? {
        // Reads the same books backgroundColor as getPrimaryColor but takes its light member
        // directly, skipping colorForCurrentTheme. The two can therefore differ when the themed
        // lookup yields another variant. The seek bar progress and thumb tints forward here.
        return booksConfig?.backgroundColor?.light
    }

    override fun getPlayerSeekBarProgressTintColor(): Int? {
        // Delegates so that the seek bar progress and thumb stay in step with the player's main
        // tint.
        return getPlayerMainTintColor()
    }

    override fun getPlayerSeekBarThumbTintColor(): Int? {
        return getPlayerMainTintColor()
    }

    override fun getPlayerSeekBarProgressBackgroundTintColor(): Int? {
        return null
    }

    override fun getPlayerDarkTintColor(): Int? {
        // Fixed to the dark member of darkGrayColor, without consulting the context's theme.
        return booksConfig?.darkGrayColor?.dark
    }

    override fun getMiniplayerRemainingColor(): Int? {
        return miniplayerConfig?.tintColor?.colorForCurrentTheme(context)
    }

    override fun getDetailDownloadProgressBorderColor(): Int? {
        return null
    }

    override fun getDetailDownloadProgressCircleColor(): Int? {
        return null
    }

    override fun getDetailItemDividerColor(): Int? {
        return null
    }

    override fun getPlayerSleepTimerOffColor(): Int? {
        return null
    }

    override fun getPlayerSleepTimerOnColor(): Int? {
        return null
    }

    override fun getPlayerTocProgressHeaderProgressColor(): Int? {
        return null
    }

    override fun getPlayerTocProgressHeaderRemainingColor(): Int? {
        return null
    }

    override fun getPlayerTocEntryProgressBarTintColor(): Int? {
        // Table-of-contents entry progress colors come from the miniplayer config rather than the
        // books config. The bar tint comes from progressColor and its background from
        // progressBarColor, each resolved for the current theme.
        return miniplayerConfig?.progressColor?.colorForCurrentTheme(context)
    }

    override fun getPlayerTocEntryProgressBarBackgroundTintColor(): Int? {
        return miniplayerConfig?.progressBarColor?.colorForCurrentTheme(context)
    }

    override fun getPlayerTocEntryNotPlayableColor(): Int? {
        return null
    }

    override fun getPlayerTocEntrySelectedColor(): Int? {
        return null
    }

    override fun getPlayerTocEntryUnselectedColor(): Int? {
        return null
    }

    override fun getPlayerTocBackgroundColor(): Int? {
        return null
    }

    override fun getPlayerTocEntrySelectedBackgroundColor(): Int? {
        return null
    }

    override fun getMusicItemCaretColor(): Int? {
        // The caret reuses the accent color, which is the light tint color from the books config.
        return getAccentColor()
    }

    override fun getMusicItemTitleColor(): Int? {
        // Music item title and artist both use the themed foreground color through
        // getPrimaryDarkColor.
        return getPrimaryDarkColor()
    }

    override fun getMusicItemArtistColor(): Int? {
        return getPrimaryDarkColor()
    }

    override fun getBookActionsMenuItemTintColor(): Int? {
        return null
    }

    override fun getEmptyLibraryButtonBackgroundColor(): Int? {
        return null
    }

    override fun getEmptyLibraryButtonTextColor(): Int? {
        return null
    }

    override fun getEmptyLibraryDescriptionColor(): Int? {
        return null
    }

    override fun getBookCoverLoadingBackgroundColor(): Int? {
        return null
    }

    override fun getBookDetailsBackgroundTopColor(): Int? {
        return getPrimaryColor()
    }

    override fun getBookDetailsBackgroundBottomColor(): Int? {
        return getPrimaryColor()
    }

    override fun getBookDetailsTextColor(): Int? {
        // The book-details text, title, author and detail colors all forward to
        // getPrimaryDarkColor. They track the foreground color and all become null together when
        // it is unset.
        return getPrimaryDarkColor()
    }

    override fun getBookDetailsBookTitleColor(): Int? {
        return getPrimaryDarkColor()
    }

    override fun getBookDetailsBookAuthorColor(): Int? {
        return getPrimaryDarkColor()
    }

    override fun getBookDetailTitleColor(): Int? {
        return getPrimaryDarkColor()
    }

    override fun getBookDetailDetailColor(): Int? {
        return getPrimaryDarkColor()
    }

    override fun getBookDetailsReviewBackgroundColor(): Int? {
        return null
    }

    override fun getRemoveCircleTintColor(): Int? {
        return null
    }

    override fun getSearchFieldContainerBackgroundColor(): Int? {
        return null
    }

    override fun getSegmentedControlTintColor(): Int? {
        return null
    }

    override fun getDragHandleTintColor(): Int? {
        return null
    }

    override fun getFilterListItemBackgroundColor(): Int? {
        return null
    }

    override fun getFilterListItemBackgroundSelectedColor(): Int? {
        return null
    }

    override fun getPodcastListMainBackgroundColor(): Int? {
        return null
    }

    override fun getPodcastListMainTextColor(): Int? {
        return null
    }

    override fun getPodcastListAlternateBackgroundColor(): Int? {
        return null
    }

    override fun getPodcastListAlternateTextColor(): Int? {
        return null
    }

    override fun getPrimaryColor(): Int? {
        // Base for several slots: the books background color resolved against the context's
        // current theme. Null when appConfig, booksConfig or backgroundColor is missing.
        return booksConfig?.backgroundColor?.colorForCurrentTheme(context)
    }

    override fun getCategoryListDividerColor(): Int? {
        // The divider uses the light member of separatorColor directly, whatever the theme.
        return booksConfig?.separatorColor?.light
    }

    override fun getReaderThemeWhitePageColor(): Int? {
        // None of the reader themes (white, black, dark and sepia) take values from this provider;
        // every page, text, control, border, inactive, auxiliary and TOC slot returns null.
        return null
    }

    override fun getReaderThemeWhiteTextColor(): Int? {
        return null
    }

    override fun getReaderThemeWhiteControlTintColor(): Int? {
        return null
    }

    override fun getReaderThemeWhiteButtonBorderColor(): Int? {
        return null
    }

    override fun getReaderThemeWhiteSelectedButtonBorderColor(): Int? {
        return null
    }

    override fun getReaderThemeWhiteInactiveColor(): Int? {
        return null
    }

    override fun getReaderThemeWhiteAuxiliaryViewBackgroundColor(): Int? {
        return null
    }

    override fun getReaderThemeWhiteTocEntryTitleColor(): Int? {
        return null
    }

    override fun getReaderThemeBlackPageColor(): Int? {
        return null
    }

    override fun getReaderThemeBlackTextColor(): Int? {
        return null
    }

    override fun getReaderThemeBlackControlTintColor(): Int? {
        return null
    }

    override fun getReaderThemeBlackButtonBorderColor(): Int? {
        return null
    }

    override fun getReaderThemeBlackSelectedButtonBorderColor(): Int? {
        return null
    }

    override fun getReaderThemeBlackInactiveColor(): Int? {
        return null
    }

    override fun getReaderThemeBlackAuxiliaryViewBackgroundColor(): Int? {
        return null
    }

    override fun getReaderThemeBlackTocEntryTitleColor(): Int? {
        return null
    }

    override fun getReaderThemeDarkPageColor(): Int? {
        return null
    }

    override fun getReaderThemeDarkTextColor(): Int? {
        return null
    }

    override fun getReaderThemeDarkControlTintColor(): Int? {
        return null
    }

    override fun getReaderThemeDarkButtonBorderColor(): Int? {
        return null
    }

    override fun getReaderThemeDarkSelectedButtonBorderColor(): Int? {
        return null
    }

    override fun getReaderThemeDarkInactiveColor(): Int? {
        return null
    }

    override fun getReaderThemeDarkAuxiliaryViewBackgroundColor(): Int? {
        return null
    }

    override fun getReaderThemeDarkTocEntryTitleColor(): Int? {
        return null
    }

    override fun getReaderThemeSepiaPageColor(): Int? {
        return null
    }

    override fun getReaderThemeSepiaTextColor(): Int? {
        return null
    }

    override fun getReaderThemeSepiaControlTintColor(): Int? {
        return null
    }

    override fun getReaderThemeSepiaButtonBorderColor(): Int? {
        return null
    }

    override fun getReaderThemeSepiaSelectedButtonBorderColor(): Int? {
        return null
    }

    override fun getReaderThemeSepiaInactiveColor(): Int? {
        return null
    }

    override fun getReaderThemeSepiaAuxiliaryViewBackgroundColor(): Int? {
        return null
    }

    override fun getReaderThemeSepiaTocEntryTitleColor(): Int? {
        return null
    }

    override fun getPrimaryDarkColor(): Int? {
        // Second base color: the books foreground color, resolved for the current theme. Text-like
        // slots for music items and book details forward here, while getPrimaryColor supplies the
        // matching background.
        return booksConfig?.foregroundColor?.colorForCurrentTheme(context)
    }

    override fun getDetailSecondaryGradientStart(): Int? {
        return null
    }

    override fun getDetailSecondaryGradientEnd(): Int? {
        return null
    }

    override fun getBookListItemTitleColor(): Int? {
        return null
    }

    override fun getBookListItemAuthorColor(): Int? {
        return null
    }

    override fun getCategoryListItemColor(): Int? {
        return null
    }

    override fun getLibrarySelectedItemOverlayBackgroundColor(): Int? {
        return null
    }

    override fun getBookListItemRatingRatedColor(): Int? {
        return null
    }

    override fun getBookListItemRatingNotRatedColor(): Int? {
        return null
    }

    override fun getLibraryEmptyLibraryButtonFont(): Typeface? {
        // These typeface slots sit among the colors and all return null: empty library button and
        // description, the segmented control states, podcast episode count and the search view.
        return null
    }

    override fun getLibraryEmptyLibraryDescriptionFont(): Typeface? {
        return null
    }

    override fun getSegmentedControlFont(): Typeface? {
        return null
    }

    override fun getSegmentedControlCheckedFont(): Typeface? {
        return null
    }

    override fun getSegmentedControlUncheckedFont(): Typeface? {
        return null
    }

    override fun getPodcastEpisodeCountFont(): Typeface? {
        return null
    }

    override fun getDefaultActionBarTitleColor(): Int? {
        return null
    }

    override fun getSearchViewFont(): Typeface? {
        return null
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundDefaultColor(): Int? {
        // Neither the select-all button nor the delete button of library edit mode gets any color
        // here, in the default, pressed or disabled state, for background, stroke or text.
        return null
    }

    override fun getLibraryEditModeSelectAllButtonTextDefaultColor(): Int? {
        return null
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundPressedColor(): Int? {
        return null
    }

    override fun getLibraryEditModeSelectAllButtonTextPressedColor(): Int? {
        return null
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundStrokeDefaultColor(): Int? {
        return null
    }

    override fun getLibraryEditModeSelectAllButtonTextDisabledColor(): Int? {
        return null
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundStrokeDisabledColor(): Int? {
        return null
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundDisabledColor(): Int? {
        return null
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundStrokePressedColor(): Int? {
        return null
    }

    override fun getLibraryEditModeDeleteButtonBackgroundDefaultColor(): Int? {
        return null
    }

    override fun getLibraryEditModeDeleteButtonTextDefaultColor(): Int? {
        return null
    }

    override fun getLibraryEditModeDeleteButtonBackgroundPressedColor(): Int? {
        return null
    }

    override fun getLibraryEditModeDeleteButtonTextPressedColor(): Int? {
        return null
    }

    override fun getLibraryEditModeDeleteButtonBackgroundStrokeDefaultColor(): Int? {
        return null
    }

    override fun getLibraryEditModeDeleteButtonTextDisabledColor(): Int? {
        return null
    }

    override fun getLibraryEditModeDeleteButtonBackgroundStrokeDisabledColor(): Int? {
        return null
    }

    override fun getLibraryEditModeDeleteButtonBackgroundDisabledColor(): Int? {
        return null
    }

    override fun getLibraryEditModeDeleteButtonBackgroundStrokePressedColor(): Int? {
        return null
    }

    override fun getDetailUpcomingTitleColor(): Int? {
        return null
    }

    override fun getDetailReviewCountColor(): Int? {
        return null
    }

    override fun getActionBarButtonTintColor(): Int? {
        // The action bar button tint equals the primary background color, not the foreground, so
        // it matches getMainBackgroundColor.
        return getPrimaryColor()
    }

    override fun getActionBarLabelButtonColor(): Int? {
        return null
    }

    override fun getCompositionItemTitleSmallColor(): Int? {
        return null
    }

    override fun getCompositionItemTitleColor(): Int? {
        return null
    }

    override fun getCompositionItemBookTitleColor(): Int? {
        return null
    }

    override fun getCompositionItemBookAuthorColor(): Int? {
        return null
    }

    override fun getCompositionItemDefaultTextColor(): Int? {
        return null
    }

    override fun getCompositionItemDescriptionColor(): Int? {
        return null
    }

    override fun getCompositionItemPodcastEpisodeCountColor(): Int? {
        return null
    }
    //</editor-fold>

    //<editor-fold desc="Fonts">
    override fun getPlayerTitleFont(): Typeface? {
        // Each configured font slot maps a UI role to one named font of the books config and hands
        // it to optionalTypeface, which receives null when booksFonts or that font is absent. The
        // player title takes semiboldTitle, the same font used for the detail author, song item
        // titles and composition titles.
        return optionalTypeface(booksFonts?.semiboldTitle)
    }

    override fun getPlayerAuthorFont(): Typeface? {
        // The player author uses mediumTitle, which is shared with the player sheet list items and
        // the miniplayer title.
        return optionalTypeface(booksFonts?.mediumTitle)
    }

    override fun getPlayerTotalTimeRemainingFont(): Typeface? {
        // The secondary font covers the small numeric and control labels: total remaining time,
        // speed button, sleep timer, both seek bar labels and the book actions menu items.
        return optionalTypeface(booksFonts?.secondary)
    }

    override fun getPlayerSpeedButtonFont(): Typeface? {
        return optionalTypeface(booksFonts?.secondary)
    }

    override fun getPlayerSleepTimerFont(): Typeface? {
        return optionalTypeface(booksFonts?.secondary)
    }

    override fun getPlayerSeekBarPositionFont(): Typeface? {
        return optionalTypeface(booksFonts?.secondary)
    }

    override fun getPlayerSeekBarRemainingFont(): Typeface? {
        return optionalTypeface(booksFonts?.secondary)
    }

    override fun getDetailTitleFont(): Typeface? {
        // The detail title and the composition book author are the two slots that use boldTitle.
        return optionalTypeface(booksFonts?.boldTitle)
    }

    override fun getDetailDescriptionFont(): Typeface? {
        // The body font is shared by the detail description and bottom text, the song item artist,
        // table-of-contents durations, miniplayer remaining time and composition descriptions.
        return optionalTypeface(booksFonts?.body)
    }

    override fun getDetailBottomDetailTextFont(): Typeface? {
        return optionalTypeface(booksFonts?.body)
    }

    override fun getDetailAuthorFont(): Typeface? {
        return optionalTypeface(booksFonts?.semiboldTitle)
    }

    override fun getDetailBottomDetailTitleFont(): Typeface? {
        // The plain title font is used only by this slot and the table-of-contents entry title.
        return optionalTypeface(booksFonts?.title)
    }

    override fun getDetailButtonFont(): Typeface? {
        // secondaryBold appears only here, for the detail buttons.
        return optionalTypeface(booksFonts?.secondaryBold)
    }

    override fun getDetailRateBookTitleFont(): Typeface? {
        // The remaining detail fonts, for rating, upcoming, secondary buttons and reviews, are not
        // configured and return null.
        return null
    }

    override fun getDetailUpcomingTitleFont(): Typeface? {
        return null
    }

    override fun getDetailSecondaryButtonFont(): Typeface? {
        return null
    }

    override fun getDetailSecondaryButtonContentFont(): Typeface? {
        return null
    }

    override fun getDetailReviewCountFont(): Typeface? {
        return null
    }

    override fun getDetailReviewTitleFont(): Typeface? {
        return null
    }

    override fun getDetailReviewFont(): Typeface? {
        return null
    }

    override fun getDetailSongItemTitleFont(): Typeface? {
        return optionalTypeface(booksFonts?.semiboldTitle)
    }

    override fun getDetailSongItemArtistFont(): Typeface? {
        return optionalTypeface(booksFonts?.body)
    }

    override fun getBookListItemCoverOverlayTitleFont(): Typeface? {
        // Book list, category list, edit mode, tab bar, action bar, progress and alert fonts are
        // likewise left unset.
        return null
    }

    override fun getBookListItemTitleFont(): Typeface? {
        return null
    }

    override fun getBookListItemAuthorFont(): Typeface? {
        return null
    }

    override fun getCategoryListItemFont(): Typeface? {
        return null
    }

    override fun getCategoryListTitleFont(): Typeface? {
        return null
    }

    override fun getBookActionsMenuItemFont(): Typeface? {
        return optionalTypeface(booksFonts?.secondary)
    }

    override fun getEditModeButtonFont(): Typeface? {
        return null
    }

    override fun getBottomTabBarItemFont(): Typeface? {
        return null
    }

    override fun getActionBarTitleFont(): Typeface? {
        return null
    }

    override fun getActionBarLabelButtonFont(): Typeface? {
        return null
    }

    override fun getProgressValueFont(): Typeface? {
        return null
    }

    override fun getProgressUnitFont(): Typeface? {
        return null
    }

    override fun getAlertMessageFont(): Typeface? {
        return null
    }

    override fun getPlayerTocEntryDurationFont(): Typeface? {
        return optionalTypeface(booksFonts?.body)
    }

    override fun getPlayerTocEntryTitleFont(): Typeface? {
        return optionalTypeface(booksFonts?.title)
    }

    override fun getPlayerTocProgressHeaderProgress(): Typeface? {
        // The progress header slots return null, although the table-of-contents entry fonts above
        // are configured.
        return null
    }

    override fun getPlayerTocProgressHeaderRemaining(): Typeface? {
        return null
    }

    override fun getPlayerSheetListItemFont(): Typeface? {
        return optionalTypeface(booksFonts?.mediumTitle)
    }

    override fun getMiniplayerRemainingFont(): Typeface? {
        return optionalTypeface(booksFonts?.body)
    }

    override fun getMiniplayerTitleFont(): Typeface? {
        return optionalTypeface(booksFonts?.mediumTitle)
    }

    override fun getCompositionItemTitleFont(): Typeface? {
        // All three composition title slots use semiboldTitle, while the composition book author
        // below switches to boldTitle.
        return optionalTypeface(booksFonts?.semiboldTitle)
    }

    override fun getCompositionItemTitleSmallFont(): Typeface? {
        return optionalTypeface(booksFonts?.semiboldTitle)
    }

    override fun getCompositionItemBookTitleFont(): Typeface? {
        return optionalTypeface(booksFonts?.semiboldTitle)
    }

    override fun getCompositionItemBookAuthorFont(): Typeface? {
        return optionalTypeface(booksFonts?.boldTitle)
    }

    override fun getCompositionItemDescriptionFont(): Typeface? {
        return optionalTypeface(booksFonts?.body)
    }
    //</editor-fold>
}
