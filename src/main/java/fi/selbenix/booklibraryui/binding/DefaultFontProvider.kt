package fi.selbenix.booklibraryui.binding

import android.content.Context
import android.graphics.Typeface
import fi.selbenix.booklibraryui.R

/**
 * A provider for the default fonts. These may be null.
 */
internal class DefaultFontProvider(private val context: Context) : DataBindingValueProvider.Fonts {
    // @formatter:off
    override val playerAuthorFont:                             Typeface? = getFontOrNull(context, R.font.audiobooks_player_author)
    /**
     * Every property here is a plain val with an initializer, so all of these fonts are loaded
     * while the provider is being constructed, one after another in declaration order, and each is
     * read only that once. Building a provider therefore costs one lookup per property. Reading a
     * property later only returns the stored value and never loads the font again.
     */
    override val playerTitleFont:                              Typeface? = getFontOrNull(context, R.font.audiobooks_player_title)
    override val playerSleepTimerFont:                         Typeface? = getFontOrNull(context, R.font.audiobooks_player_sleep_timer)
    override val playerSpeedButtonFont:                        Typeface? = getFontOrNull(context, R.font.audiobooks_player_speed_button)
    override val playerSheetListItemFont:                      Typeface? = getFontOrNull(context, R.font.audiobooks_sheet_list_item)
    override val playerSeekBarPositionFont:                    Typeface? = getFontOrNull(context, R.font.audiobooks_player_seek_bar_position)
    override val playerSeekBarRemainingFont:                   Typeface? = getFontOrNull(context, R.font.audiobooks_player_seek_bar_remaining)
    override val playerTotalTimeRemainingFont:                 Typeface? = getFontOrNull(context, R.font.audiobooks_player_total_time_remaining)
    override val playerTocEntryDurationFont:                   Typeface? = getFontOrNull(context, R.font.audiobooks_player_toc_entry_duration)
    override val playerTocEntryTitleFont:                      Typeface? = getFontOrNull(context, R.font.audiobooks_player_toc_entry_title)
    override val playerTocProgressHeaderProgress:              Typeface? = getFontOrNull(context, R.font.audiobooks_player_toc_progress_header_progress)
    override val playerTocProgressHeaderRemaining:             Typeface? = getFontOrNull(context, R.font.audiobooks_player_toc_progress_header_remaining)
    /**
     * Each property reads its own font resource. This class gives no fallback between them, so a
     * null result for one property leaves the others unchanged.
     */
    override val actionBarLabelButtonFont:                     Typeface? = getFontOrNull(context, R.font.booklibraryui_action_bar_label_button)
    override val actionBarTitleFont:                           Typeface? = getFontOrNull(context, R.font.booklibraryui_action_bar_title)
    override val alertMessageFont:                             Typeface? = getFontOrNull(context, R.font.booklibraryui_alert_message)
    override val bookActionsMenuItemFont:                      Typeface? = getFontOrNull(context, R.font.booklibraryui_book_actions_menu_item)
    override val bookListItemAuthorFont:                       Typeface? = getFontOrNull(context, R.font.booklibraryui_book_list_item_author)
    override val bookListItemCoverOverlayTitleFont:            Typeface? = getFontOrNull(context, R.font.booklibraryui_book_list_item_cover_overlay_title)
    override val bookListItemTitleFont:                        Typeface? = getFontOrNull(context, R.font.booklibraryui_book_list_item_title)
    override val bottomTabBarItemFont:                         Typeface? = getFontOrNull(context, R.font.booklibraryui_bottom_tab_bar_item)
    override val categoryListItemFont:                         Typeface? = getFontOrNull(context, R.font.booklibraryui_category_list_item)
    override val categoryListTitleFont:                        Typeface? = getFontOrNull(context, R.font.booklibraryui_category_list_title)
    override val compositionItemBookAuthorFont:                Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_book_author)
    override val compositionItemBookTitleFont:                 Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_book_title)
    override val compositionItemDescriptionFont:               Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_description)
    override val compositionItemTitleFont:                     Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_title)
    override val compositionItemTitleSmallFont:                Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_title_small)
    override val detailAuthorFont:                             Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_author)
    override val detailBottomDetailTextFont:                   Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_bottom_detail_text)
    override val detailBottomDetailTitleFont:                  Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_bottom_detail_title)
    override val detailButtonFont:                             Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_button)
    override val detailDescriptionFont:                        Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_description)
    override val detailRateBookTitleFont:                      Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_rate_book_title)
    override val detailReviewFont:                             Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_review)
    override val detailReviewCountFont:                        Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_review_count)
    override val detailReviewTitleFont:                        Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_review_title)
    override val detailSecondaryButtonFont:                    Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_secondary_button)
    override val detailSecondaryButtonContentFont:             Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_secondary_button_content)
    override val detailSongItemArtistFont:                     Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_song_item_artist)
    override val detailSongItemTitleFont:                      Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_song_item_title)
    override val detailTitleFont:                              Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_title)
    override val detailUpcomingTitleFont:                      Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_upcoming_title)
    override val editModeButtonFont:                           Typeface? = getFontOrNull(context, R.font.booklibraryui_edit_mode_button)
    override val libraryEmptyLibraryButtonFont:                Typeface? = getFontOrNull(context, R.font.booklibraryui_library_empty_library_button)
    override val libraryEmptyLibraryDescriptionFont:           Typeface? = getFontOrNull(context, R.font.booklibraryui_library_empty_library_description)
    override val miniplayerRemainingFont:                      Typeface? = getFontOrNull(context, R.font.booklibraryui_miniplayer_remaining)
    override val miniplayerTitleFont:                          Typeface? = getFontOrNull(context, R.font.booklibraryui_miniplayer_title)
    override val podcastEpisodeCountFont:                      Typeface? = getFontOrNull(context, R.font.booklibraryui_podcast_episode_count)
    override val progressUnitFont:                             Typeface? = getFontOrNull(context, R.font.booklibraryui_progress_unit)
    override val progressValueFont:                            Typeface? = getFontOrNull(context, R.font.booklibraryui_progress_value)
    override val searchViewFont:                               Typeface? = getFontOrNull(context, R.font.booklibraryui_search_view)
    /**
     * The checked, base and unchecked segmented control fonts each come from a separate resource.
     * A null checked or unchecked font does not fall back to the base font inside this class.
     */
    override val segmentedControlCheckedFont:                  Typeface? = getFontOrNull(context, R.font.booklibraryui_segmented_control_checked)
    override val segmentedControlFont:                         Typeface? = getFontOrNull(context, R.font.booklibraryui_segmented_control)
    override val segmentedControlUncheckedFont:                Typeface? = getFontOrNull(context, R.font.booklibraryui_segmented_control_unchecked)
    // @formatter:on
}
