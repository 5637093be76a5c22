/*
 * Maps each font slot of the Fonts provider interface to one font resource and returns a nullable
 * Typeface for it. Every getter passes the stored context and a single R.font id to getFontOrNull
 * and returns the result unchanged. The class keeps no state beyond that context. Nothing is
 * cached here, so each call repeats the lookup through getFontOrNull, and views that bind the same
 * slot many times trigger that many lookups. The getters do not depend on each other and may be
 * called in any order.
 */
package fi.selbenix.booklibraryui.binding

import android.content.Context
import android.graphics.Typeface
import fi.selbenix.booklibraryui.R

/**
 * A provider for the default fonts. These may be null.
 */
internal class DefaultFontProvider(private val context: Context) : DataBindingValueProvider.Fonts {
    // @formatter:off
    override fun getPlayerAuthorFont():                             Typeface? = getFontOrNull(context, R.font.audiobooks_player_author)
    /**
     * The getters for the player screens read resources that start with audiobooks_, while the
     * getters from the action bar onward read resources that start with booklibraryui_. The getter
     * name and its resource are linked only by the id on each line, so changing a slot's font
     * means changing that id.
     */
    override fun getPlayerTitleFont():                              Typeface? = getFontOrNull(context, R.font.audiobooks_player_title)
    override fun getPlayerSleepTimerFont():                         Typeface? = getFontOrNull(context, R.font.audiobooks_player_sleep_timer)
    override fun getPlayerSpeedButtonFont():                        Typeface? = getFontOrNull(context, R.font.audiobooks_player_speed_button)
    /**
     * The resource here is audiobooks_sheet_list_item, which has no player segment even though the
     * method name has one. Search for the resource under that name, not by the getter name.
     */
    override fun getPlayerSheetListItemFont():                      Typeface? = getFontOrNull(context, R.font.audiobooks_sheet_list_item)
    override fun getPlayerSeekBarPositionFont():                    Typeface? = getFontOrNull(context, R.font.audiobooks_player_seek_bar_position)
    override fun getPlayerSeekBarRemainingFont():                   Typeface? = getFontOrNull(context, R.font.audiobooks_player_seek_bar_remaining)
    override fun getPlayerTotalTimeRemainingFont():                 Typeface? = getFontOrNull(context, R.font.audiobooks_player_total_time_remaining)
    override fun getPlayerTocEntryDurationFont():                   Typeface? = getFontOrNull(context, R.font.audiobooks_player_toc_entry_duration)
    override fun getPlayerTocEntryTitleFont():                      Typeface? = getFontOrNull(context, R.font.audiobooks_player_toc_entry_title)
    /**
     * This getter and the next one have no Font suffix in their names. They still return the
     * Typeface for their resource, the same way as every other getter here.
     */
    override fun getPlayerTocProgressHeaderProgress():              Typeface? = getFontOrNull(context, R.font.audiobooks_player_toc_progress_header_progress)
    override fun getPlayerTocProgressHeaderRemaining():             Typeface? = getFontOrNull(context, R.font.audiobooks_player_toc_progress_header_remaining)
    /**
     * The booklibraryui_ resources begin here. From this line on, the getters follow the
     * alphabetical order of their resource names, which makes it easier to find the matching
     * resource for a slot.
     */
    override fun getActionBarLabelButtonFont():                     Typeface? = getFontOrNull(context, R.font.booklibraryui_action_bar_label_button)
    override fun getActionBarTitleFont():                           Typeface? = getFontOrNull(context, R.font.booklibraryui_action_bar_title)
    override fun getAlertMessageFont():                             Typeface? = getFontOrNull(context, R.font.booklibraryui_alert_message)
    override fun getBookActionsMenuItemFont():                      Typeface? = getFontOrNull(context, R.font.booklibraryui_book_actions_menu_item)
    override fun getBookListItemAuthorFont():                       Typeface? = getFontOrNull(context, R.font.booklibraryui_book_list_item_author)
    override fun getBookListItemCoverOverlayTitleFont():            Typeface? = getFontOrNull(context, R.font.booklibraryui_book_list_item_cover_overlay_title)
    override fun getBookListItemTitleFont():                        Typeface? = getFontOrNull(context, R.font.booklibraryui_book_list_item_title)
    override fun getBottomTabBarItemFont():                         Typeface? = getFontOrNull(context, R.font.booklibraryui_bottom_tab_bar_item)
    override fun getCategoryListItemFont():                         Typeface? = getFontOrNull(context, R.font.booklibraryui_category_list_item)
    override fun getCategoryListTitleFont():                        Typeface? = getFontOrNull(context, R.font.booklibraryui_category_list_title)
    override fun getCompositionItemBookAuthorFont():                Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_book_author)
    override fun getCompositionItemBookTitleFont():                 Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_book_title)
    override fun getCompositionItemDescriptionFont():               Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_description)
    override fun getCompositionItemTitleFont():                     Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_title)
    override fun getCompositionItemTitleSmallFont():                Typeface? = getFontOrNull(context, R.font.booklibraryui_composition_item_title_small)
    /**
     * The detail-screen slots run from here to getDetailUpcomingTitleFont. Each has its own
     * resource id, including the separate button, secondary button and secondary button content
     * fonts, so any of them can be changed alone.
     */
    override fun getDetailAuthorFont():                             Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_author)
    override fun getDetailBottomDetailTextFont():                   Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_bottom_detail_text)
    override fun getDetailBottomDetailTitleFont():                  Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_bottom_detail_title)
    override fun getDetailButtonFont():                             Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_button)
    override fun getDetailDescriptionFont():                        Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_description)
    override fun getDetailRateBookTitleFont():                      Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_rate_book_title)
    override fun getDetailReviewFont():                             Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_review)
    override fun getDetailReviewCountFont():                        Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_review_count)
    override fun getDetailReviewTitleFont():                        Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_review_title)
    override fun getDetailSecondaryButtonFont():                    Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_secondary_button)
    override fun getDetailSecondaryButtonContentFont():             Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_secondary_button_content)
    override fun getDetailSongItemArtistFont():                     Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_song_item_artist)
    override fun getDetailSongItemTitleFont():                      Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_song_item_title)
    override fun getDetailTitleFont():                              Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_title)
    override fun getDetailUpcomingTitleFont():                      Typeface? = getFontOrNull(context, R.font.booklibraryui_detail_upcoming_title)
    override fun getEditModeButtonFont():                           Typeface? = getFontOrNull(context, R.font.booklibraryui_edit_mode_button)
    /**
     * The empty-library button and description slots are separate resources. A null result for one
     * has no effect on the other.
     */
    override fun getLibraryEmptyLibraryButtonFont():                Typeface? = getFontOrNull(context, R.font.booklibraryui_library_empty_library_button)
    override fun getLibraryEmptyLibraryDescriptionFont():           Typeface? = getFontOrNull(context, R.font.booklibraryui_library_empty_library_description)
    /**
     * The miniplayer's remaining-time text and its title use two different resources, just as the
     * full player's title and time slots do above.
     */
    override fun getMiniplayerRemainingFont():                      Typeface? = getFontOrNull(context, R.font.booklibraryui_miniplayer_remaining)
    override fun getMiniplayerTitleFont():                          Typeface? = getFontOrNull(context, R.font.booklibraryui_miniplayer_title)
    override fun getPodcastEpisodeCountFont():                      Typeface? = getFontOrNull(context, R.font.booklibraryui_podcast_episode_count)
    override fun getProgressUnitFont():                             Typeface? = getFontOrNull(context, R.font.booklibraryui_progress_unit)
    override fun getProgressValueFont():                            Typeface? = getFontOrNull(context, R.font.booklibraryui_progress_value)
    override fun getSearchViewFont():                               Typeface? = getFontOrNull(context, R.font.booklibraryui_search_view)
    /**
     * The segmented control has three slots: checked, plain and unchecked. Each reads its own
     * resource, and nothing in this class falls back from the checked or unchecked slot to the
     * plain one when getFontOrNull yields null.
     */
    override fun getSegmentedControlCheckedFont():                  Typeface? = getFontOrNull(context, R.font.booklibraryui_segmented_control_checked)
    override fun getSegmentedControlFont():                         Typeface? = getFontOrNull(context, R.font.booklibraryui_segmented_control)
    /**
     * This is the last getter. Like all the others, it passes any null from getFontOrNull straight
     * to the caller, so code that uses these fonts must handle a missing Typeface.
     */
    override fun getSegmentedControlUncheckedFont():                Typeface? = getFontOrNull(context, R.font.booklibraryui_segmented_control_unchecked)
    // @formatter:on
}
