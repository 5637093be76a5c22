/*
 * Maps Android layout resource ids and root-view tag strings to the data binding classes of this
 * module's 34 bound layouts, and maps binding-variable ids to their names. A layout id first goes
 * through INTERNAL_LAYOUT_ID_LOOKUP, which turns it into a small ordinal from 1 to 34. Each
 * getDataBinder overload switches on that ordinal, checks the root view's tag against the one
 * expected string and constructs the matching BindingImpl. getLayoutId works in the other
 * direction, from tag string to layout id, through InnerLayoutIdLookup, and convertBrIdToString
 * reads names from InnerBrLookup. Static initializers fill every lookup table once, and the
 * methods here only read them afterwards.
 */
package fi.selbenix.booklibraryui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBindingImpl;
import fi.selbenix.booklibraryui.databinding.AudiobooksSheetListItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.AudiobooksTocEntryBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarPlaylistBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleDefaultBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiAddToPlaylistItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookActionsMenuItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookDetailItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookListItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCompositionListItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailRelatedListBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailTitleAuthorBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentLibraryBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentSearchBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingErrorOverlayBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerOverlayBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMainLayoutBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiRateBookBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSearchButtonBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSpinnerDialogBindingImpl;
import fi.selbenix.booklibraryui.databinding.EmptySheetLayoutBindingImpl;
import fi.selbenix.booklibraryui.databinding.ReadingActivityActionBarLayoutBindingImpl;
import fi.selbenix.booklibraryui.databinding.TocEntryBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DataBinderMapper subclass with no instance fields, so every instance gives the same answers from
 * the shared static tables and can be created freely.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Ordinals start at 1, not 0, because SparseIntArray.get returns 0 for a key it does not hold.
   * getDataBinder treats 0 as "layout not in this module", so a layout given ordinal 0 could never
   * be bound.
   */
  private static final int LAYOUT_ACTIVITYAUDIOBOOKPLAYER = 1;

  /**
   * Each constant is used twice: as a value stored in INTERNAL_LAYOUT_ID_LOOKUP and as a case
   * label in getDataBinder. Any renumbering must keep every value distinct and above zero, or two
   * layouts would share a case or one would look unknown.
   */
  private static final int LAYOUT_AUDIOBOOKSSHEETLISTITEM = 2;

  private static final int LAYOUT_AUDIOBOOKSTOCENTRY = 3;

  private static final int LAYOUT_BOOKLIBRARYUIACTIONBARPLAYLIST = 4;

  private static final int LAYOUT_BOOKLIBRARYUIACTIONBARTITLE = 5;

  private static final int LAYOUT_BOOKLIBRARYUIACTIONBARTITLEDEFAULT = 6;

  private static final int LAYOUT_BOOKLIBRARYUIADDTOPLAYLISTITEM = 7;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKACTIONSMENUITEM = 8;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKDETAILITEM = 9;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKLISTITEM = 10;

  private static final int LAYOUT_BOOKLIBRARYUICATEGORYLISTITEM = 11;

  private static final int LAYOUT_BOOKLIBRARYUICOMPOSITIONLISTITEM = 12;

  private static final int LAYOUT_BOOKLIBRARYUICUSTOMACTIONBAR = 13;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILCOVERHEADER = 14;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILMUSICITEM = 15;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILRELATEDLIST = 16;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILTITLEAUTHOR = 17;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTBOOKDETAILS = 18;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTLIBRARY = 19;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTSEARCH = 20;

  private static final int LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS = 21;

  private static final int LAYOUT_BOOKLIBRARYUILOADINGERROROVERLAY = 22;

  private static final int LAYOUT_BOOKLIBRARYUILOADINGSPINNER = 23;

  private static final int LAYOUT_BOOKLIBRARYUILOADINGSPINNEROVERLAY = 24;

  /**
   * Ordinals follow the alphabetical order of the layout resource names. The switch relies only on
   * the values being distinct and positive, not on this order.
   */
  private static final int LAYOUT_BOOKLIBRARYUIMAINLAYOUT = 25;

  private static final int LAYOUT_BOOKLIBRARYUIMEDIAFILTERPICKERITEM = 26;

  private static final int LAYOUT_BOOKLIBRARYUIMINIPLAYER = 27;

  private static final int LAYOUT_BOOKLIBRARYUIRATEBOOK = 28;

  private static final int LAYOUT_BOOKLIBRARYUISEARCHBUTTON = 29;

  private static final int LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS = 30;

  private static final int LAYOUT_BOOKLIBRARYUISPINNERDIALOG = 31;

  private static final int LAYOUT_EMPTYSHEETLAYOUT = 32;

  private static final int LAYOUT_READINGACTIVITYACTIONBARLAYOUT = 33;

  /**
   * 34 is the highest ordinal and equals the number of bound layouts. It matches the initial
   * capacity of INTERNAL_LAYOUT_ID_LOOKUP and of InnerLayoutIdLookup.sKeys.
   */
  private static final int LAYOUT_TOCENTRY = 34;

  /**
   * Translates R.layout ids, which are large resource integers, into the compact ordinals above,
   * so getDataBinder can switch on the range 1 to 34 instead of on resource values. Capacity 34
   * fits the 34 put calls exactly.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(34);

  static {
    // The static initializer runs once, when the class is initialized and before any method can
    // read the table. Adding a layout needs a new constant, a put here, a case in getDataBinder
    // and a key in InnerLayoutIdLookup. If the put is missing, getDataBinder returns null; if the
    // key is missing, getLayoutId returns 0.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audiobook_player, LAYOUT_ACTIVITYAUDIOBOOKPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.audiobooks_sheet_list_item, LAYOUT_AUDIOBOOKSSHEETLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.audiobooks_toc_entry, LAYOUT_AUDIOBOOKSTOCENTRY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_action_bar_playlist, LAYOUT_BOOKLIBRARYUIACTIONBARPLAYLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_action_bar_title, LAYOUT_BOOKLIBRARYUIACTIONBARTITLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_action_bar_title_default, LAYOUT_BOOKLIBRARYUIACTIONBARTITLEDEFAULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_add_to_playlist_item, LAYOUT_BOOKLIBRARYUIADDTOPLAYLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_book_actions_menu_item, LAYOUT_BOOKLIBRARYUIBOOKACTIONSMENUITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_book_detail_item, LAYOUT_BOOKLIBRARYUIBOOKDETAILITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_book_list_item, LAYOUT_BOOKLIBRARYUIBOOKLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_category_list_item, LAYOUT_BOOKLIBRARYUICATEGORYLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_composition_list_item, LAYOUT_BOOKLIBRARYUICOMPOSITIONLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_custom_action_bar, LAYOUT_BOOKLIBRARYUICUSTOMACTIONBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_detail_cover_header, LAYOUT_BOOKLIBRARYUIDETAILCOVERHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_detail_music_item, LAYOUT_BOOKLIBRARYUIDETAILMUSICITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_detail_related_list, LAYOUT_BOOKLIBRARYUIDETAILRELATEDLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_detail_title_author, LAYOUT_BOOKLIBRARYUIDETAILTITLEAUTHOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_fragment_book_details, LAYOUT_BOOKLIBRARYUIFRAGMENTBOOKDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_fragment_library, LAYOUT_BOOKLIBRARYUIFRAGMENTLIBRARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_fragment_search, LAYOUT_BOOKLIBRARYUIFRAGMENTSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_library_segmented_control_segments, LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_loading_error_overlay, LAYOUT_BOOKLIBRARYUILOADINGERROROVERLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_loading_spinner, LAYOUT_BOOKLIBRARYUILOADINGSPINNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_loading_spinner_overlay, LAYOUT_BOOKLIBRARYUILOADINGSPINNEROVERLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_main_layout, LAYOUT_BOOKLIBRARYUIMAINLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_media_filter_picker_item, LAYOUT_BOOKLIBRARYUIMEDIAFILTERPICKERITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_miniplayer, LAYOUT_BOOKLIBRARYUIMINIPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_rate_book, LAYOUT_BOOKLIBRARYUIRATEBOOK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_search_button, LAYOUT_BOOKLIBRARYUISEARCHBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_segmented_control_book_type_segments, LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_spinner_dialog, LAYOUT_BOOKLIBRARYUISPINNERDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.empty_sheet_layout, LAYOUT_EMPTYSHEETLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reading_activity_action_bar_layout, LAYOUT_READINGACTIVITYACTIONBARLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.toc_entry, LAYOUT_TOCENTRY);
  }

  /**
   * Builds the binding for a layout with a single root view. Example: layoutId R.layout.toc_entry
   * maps to ordinal 34, the view's tag must equal "layout/toc_entry_0", and then a new
   * TocEntryBindingImpl built from component and view is returned.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An id this table does not hold comes back as 0, which the next check turns into a null
    // result.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // The view is only touched inside this branch. For a layout id outside this module, a null
    // view does not fail; the method just returns null.
    if(localizedLayoutId > 0) {
      // The tag is read once and compared as an Object. String.equals returns false for a tag that
      // is not a String, so such a tag reaches the IllegalArgumentException of its case.
      final Object tag = view.getTag();
      // A missing tag throws a plain RuntimeException before any case is tried. A wrong tag
      // instead gets an IllegalArgumentException that names the layout.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each of the 34 ordinals has a case here, and every case either returns or throws, so no
      // case falls through to the next one.
      switch(localizedLayoutId) {
        // Every case has the same shape: an exact tag match builds the binding, and anything else
        // throws with the received tag in the message.
        case  LAYOUT_ACTIVITYAUDIOBOOKPLAYER: {
          if ("layout/activity_audiobook_player_0".equals(tag)) {
            // A new binding object is created on every call and nothing is cached here, so two
            // calls for the same view return two distinct bindings.
            return new ActivityAudiobookPlayerBindingImpl(component, view);
          }
          // Example: layoutId R.layout.activity_audiobook_player with a view tagged
          // "layout/toc_entry_0" gives "The tag for activity_audiobook_player is invalid.
          // Received: layout/toc_entry_0". The message exposes a view inflated from a different
          // layout than the one layoutId names.
          throw new IllegalArgumentException("The tag for activity_audiobook_player is invalid. Received: " + tag);
        }
        case  LAYOUT_AUDIOBOOKSSHEETLISTITEM: {
          if ("layout/audiobooks_sheet_list_item_0".equals(tag)) {
            return new AudiobooksSheetListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for audiobooks_sheet_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_AUDIOBOOKSTOCENTRY: {
          if ("layout/audiobooks_toc_entry_0".equals(tag)) {
            return new AudiobooksTocEntryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for audiobooks_toc_entry is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIACTIONBARPLAYLIST: {
          if ("layout/booklibraryui_action_bar_playlist_0".equals(tag)) {
            return new BooklibraryuiActionBarPlaylistBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_action_bar_playlist is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIACTIONBARTITLE: {
          if ("layout/booklibraryui_action_bar_title_0".equals(tag)) {
            return new BooklibraryuiActionBarTitleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_action_bar_title is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIACTIONBARTITLEDEFAULT: {
          if ("layout/booklibraryui_action_bar_title_default_0".equals(tag)) {
            return new BooklibraryuiActionBarTitleDefaultBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_action_bar_title_default is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIADDTOPLAYLISTITEM: {
          if ("layout/booklibraryui_add_to_playlist_item_0".equals(tag)) {
            return new BooklibraryuiAddToPlaylistItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_add_to_playlist_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKACTIONSMENUITEM: {
          if ("layout/booklibraryui_book_actions_menu_item_0".equals(tag)) {
            return new BooklibraryuiBookActionsMenuItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_actions_menu_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKDETAILITEM: {
          if ("layout/booklibraryui_book_detail_item_0".equals(tag)) {
            return new BooklibraryuiBookDetailItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_detail_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKLISTITEM: {
          if ("layout/booklibraryui_book_list_item_0".equals(tag)) {
            return new BooklibraryuiBookListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUICATEGORYLISTITEM: {
          if ("layout/booklibraryui_category_list_item_0".equals(tag)) {
            return new BooklibraryuiCategoryListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_category_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUICOMPOSITIONLISTITEM: {
          if ("layout/booklibraryui_composition_list_item_0".equals(tag)) {
            return new BooklibraryuiCompositionListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_composition_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUICUSTOMACTIONBAR: {
          if ("layout/booklibraryui_custom_action_bar_0".equals(tag)) {
            return new BooklibraryuiCustomActionBarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_custom_action_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILCOVERHEADER: {
          if ("layout/booklibraryui_detail_cover_header_0".equals(tag)) {
            return new BooklibraryuiDetailCoverHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_cover_header is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILMUSICITEM: {
          if ("layout/booklibraryui_detail_music_item_0".equals(tag)) {
            return new BooklibraryuiDetailMusicItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_music_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILRELATEDLIST: {
          if ("layout/booklibraryui_detail_related_list_0".equals(tag)) {
            return new BooklibraryuiDetailRelatedListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_related_list is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILTITLEAUTHOR: {
          if ("layout/booklibraryui_detail_title_author_0".equals(tag)) {
            return new BooklibraryuiDetailTitleAuthorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_title_author is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTBOOKDETAILS: {
          if ("layout/booklibraryui_fragment_book_details_0".equals(tag)) {
            return new BooklibraryuiFragmentBookDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_book_details is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTLIBRARY: {
          if ("layout/booklibraryui_fragment_library_0".equals(tag)) {
            return new BooklibraryuiFragmentLibraryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_library is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTSEARCH: {
          if ("layout/booklibraryui_fragment_search_0".equals(tag)) {
            return new BooklibraryuiFragmentSearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_search is invalid. Received: " + tag);
        }
        // This layout's binding constructor takes an array of root views. The single-view path
        // therefore wraps the one view in an array of length one. The View[] overload below builds
        // the same class from the caller's whole array.
        case  LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS: {
          if ("layout/booklibraryui_library_segmented_control_segments_0".equals(tag)) {
            return new BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl(component, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for booklibraryui_library_segmented_control_segments is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUILOADINGERROROVERLAY: {
          if ("layout/booklibraryui_loading_error_overlay_0".equals(tag)) {
            return new BooklibraryuiLoadingErrorOverlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_loading_error_overlay is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUILOADINGSPINNER: {
          if ("layout/booklibraryui_loading_spinner_0".equals(tag)) {
            return new BooklibraryuiLoadingSpinnerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_loading_spinner is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUILOADINGSPINNEROVERLAY: {
          if ("layout/booklibraryui_loading_spinner_overlay_0".equals(tag)) {
            return new BooklibraryuiLoadingSpinnerOverlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_loading_spinner_overlay is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIMAINLAYOUT: {
          if ("layout/booklibraryui_main_layout_0".equals(tag)) {
            return new BooklibraryuiMainLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_main_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIMEDIAFILTERPICKERITEM: {
          if ("layout/booklibraryui_media_filter_picker_item_0".equals(tag)) {
            return new BooklibraryuiMediaFilterPickerItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_media_filter_picker_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIMINIPLAYER: {
          if ("layout/booklibraryui_miniplayer_0".equals(tag)) {
            return new BooklibraryuiMiniplayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_miniplayer is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIRATEBOOK: {
          if ("layout/booklibraryui_rate_book_0".equals(tag)) {
            return new BooklibraryuiRateBookBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_rate_book is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUISEARCHBUTTON: {
          if ("layout/booklibraryui_search_button_0".equals(tag)) {
            return new BooklibraryuiSearchButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_search_button is invalid. Received: " + tag);
        }
        // Like the library segmented control case, this binding takes a View[], so a single root
        // is passed as a one-element array.
        case  LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS: {
          if ("layout/booklibraryui_segmented_control_book_type_segments_0".equals(tag)) {
            return new BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl(component, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for booklibraryui_segmented_control_book_type_segments is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUISPINNERDIALOG: {
          if ("layout/booklibraryui_spinner_dialog_0".equals(tag)) {
            return new BooklibraryuiSpinnerDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_spinner_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_EMPTYSHEETLAYOUT: {
          if ("layout/empty_sheet_layout_0".equals(tag)) {
            return new EmptySheetLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for empty_sheet_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_READINGACTIVITYACTIONBARLAYOUT: {
          if ("layout/reading_activity_action_bar_layout_0".equals(tag)) {
            return new ReadingActivityActionBarLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for reading_activity_action_bar_layout is invalid. Received: " + tag);
        }
        // Last ordinal, 34. Its expected tag matches the InnerLayoutIdLookup key
        // "layout/toc_entry_0", which getLayoutId maps back to R.layout.toc_entry.
        case  LAYOUT_TOCENTRY: {
          if ("layout/toc_entry_0".equals(tag)) {
            return new TocEntryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for toc_entry is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutId is not in INTERNAL_LAYOUT_ID_LOOKUP. Null tells the caller that
    // this mapper has no binding for that layout.
    return null;
  }

  /**
   * Builds a binding from several root views. Only the two segmented-control layouts have cases
   * here. For the other 32 known layouts, the first view's tag is still checked for null, and then
   * the method leaves the switch and returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup. This also keeps views[0] below from
    // throwing on an array of length zero.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same ordinal lookup as the single-view overload; 0 again means the layout is not one of this
    // module's.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is read, so tags on views[1] and later are not checked here. A
      // null element at index 0 would fail on getTag.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // The whole array, not just views[0], is handed to the constructor, so the binding
        // receives every root view the caller supplied, in the caller's order.
        case  LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS: {
          if ("layout/booklibraryui_library_segmented_control_segments_0".equals(tag)) {
            return new BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_library_segmented_control_segments is invalid. Received: " + tag);
        }
        // Same check as above for the book type segments layout. Any other tag string throws with
        // the received value.
        case  LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS: {
          if ("layout/booklibraryui_segmented_control_book_type_segments_0".equals(tag)) {
            return new BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_segmented_control_book_type_segments is invalid. Received: " + tag);
        }
      }
    }
    // Null covers two cases: an unknown layout id, and a known layout that has no multi-view case
    // here.
    return null;
  }

  /**
   * Reverses the tag check in getDataBinder by turning a root-view tag string back into its
   * R.layout id. Example: "layout/booklibraryui_miniplayer_0" gives
   * R.layout.booklibraryui_miniplayer.
   */
  @Override
  public int getLayoutId(String tag) {
    // 0 is the not-found result, shared by a null tag and by a tag that is not in the table.
    if (tag == null) {
      return 0;
    }
    // The map holds boxed Integers, so a miss yields null rather than 0. The next line maps that
    // null to 0 before unboxing, which avoids a NullPointerException from automatic unboxing.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the binding-variable name stored under localId. Example: 1 gives "accentColor" and 0
   * gives "_all".
   */
  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for a key it lacks, so ids outside 0 to 225 come back as null,
    // with no fallback.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns the other mappers to be used together with this one. Here the list always holds
   * exactly one entry.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single add below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // A fresh instance is created on each call, and this mapper keeps no reference to it.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Static table from binding-variable ids to names, read by convertBrIdToString. Its 226 keys run
   * from 0 to 225 without gaps, with one put per id, so the final size equals the initial
   * capacity.
   */
  public static class InnerBrLookup {
    /**
     * Package-private and static: it is built once, when InnerBrLookup is first initialized, and
     * shared by all mapper instances.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(226);

    static {
      // Id 0 holds "_all"; the named variables that follow start at id 1.
      sKeys.put(0, "_all");
      // Keys must stay unique, because a second put with an existing id replaces the earlier name
      // instead of adding one.
      sKeys.put(1, "accentColor");
      sKeys.put(2, "actionBarButtonTintColor");
      sKeys.put(3, "actionBarLabelButtonColor");
      sKeys.put(4, "actionBarLabelButtonFont");
      sKeys.put(5, "actionBarTitleFont");
      sKeys.put(6, "alertMessageFont");
      sKeys.put(7, "audiobooksTotalTimeRemaining");
      sKeys.put(8, "backgroundBorderColor");
      sKeys.put(9, "bookActionsMenuItemFont");
      sKeys.put(10, "bookActionsMenuItemTintColor");
      sKeys.put(11, "bookCoverLoadingBackgroundColor");
      sKeys.put(12, "bookDetailDetailColor");
      sKeys.put(13, "bookDetailTitleColor");
      sKeys.put(14, "bookDetailsBackgroundBottomColor");
      sKeys.put(15, "bookDetailsBackgroundTopColor");
      sKeys.put(16, "bookDetailsBookAuthorColor");
      sKeys.put(17, "bookDetailsBookTitleColor");
      sKeys.put(18, "bookDetailsReviewBackgroundColor");
      sKeys.put(19, "bookDetailsTextColor");
      sKeys.put(20, "bookListItemAuthorColor");
      sKeys.put(21, "bookListItemAuthorFont");
      sKeys.put(22, "bookListItemCoverOverlayTitleFont");
      sKeys.put(23, "bookListItemRatingNotRatedColor");
      sKeys.put(24, "bookListItemRatingRatedColor");
      sKeys.put(25, "bookListItemTitleColor");
      sKeys.put(26, "bookListItemTitleFont");
      sKeys.put(27, "borderBackground");
      sKeys.put(28, "bottomTabBarItemFont");
      sKeys.put(29, "buttonBackgroundColor");
      sKeys.put(30, "buttonDisabledColor");
      sKeys.put(31, "buttonSelector");
      sKeys.put(32, "buttonSelectorEmptyLibrary");
      sKeys.put(33, "buttonSelectorSmall");
      sKeys.put(34, "buttonTitle");
      sKeys.put(35, "categoryListDividerColor");
      sKeys.put(36, "categoryListItemColor");
      sKeys.put(37, "categoryListItemFont");
      sKeys.put(38, "categoryListTitleFont");
      sKeys.put(39, "circleShape");
      sKeys.put(40, "circularProgress");
      sKeys.put(41, "compositionItemBookAuthorColor");
      sKeys.put(42, "compositionItemBookAuthorFont");
      sKeys.put(43, "compositionItemBookTitleColor");
      sKeys.put(44, "compositionItemBookTitleFont");
      sKeys.put(45, "compositionItemDefaultTextColor");
      sKeys.put(46, "compositionItemDescriptionColor");
      sKeys.put(47, "compositionItemDescriptionFont");
      sKeys.put(48, "compositionItemPodcastEpisodeCountColor");
      sKeys.put(49, "compositionItemTitleColor");
      sKeys.put(50, "compositionItemTitleFont");
      sKeys.put(51, "compositionItemTitleSmallColor");
      sKeys.put(52, "compositionItemTitleSmallFont");
      sKeys.put(53, "compositionListFeatureItemGradient");
      sKeys.put(54, "defaultActionBarBackgroundColor");
      sKeys.put(55, "defaultActionBarTitleColor");
      sKeys.put(56, "detailAuthorFont");
      sKeys.put(57, "detailBottomDetailTextFont");
      sKeys.put(58, "detailBottomDetailTitleFont");
      sKeys.put(59, "detailButtonFont");
      sKeys.put(60, "detailCoverBackgroundGradient");
      sKeys.put(61, "detailDescriptionFont");
      sKeys.put(62, "detailDownloadProgressBorderColor");
      sKeys.put(63, "detailDownloadProgressCircleColor");
      sKeys.put(64, "detailItemDivider");
      sKeys.put(65, "detailItemDividerColor");
      sKeys.put(66, "detailRateBookTitleFont");
      sKeys.put(67, "detailReviewCountColor");
      sKeys.put(68, "detailReviewCountFont");
      sKeys.put(69, "detailReviewFont");
      sKeys.put(70, "detailReviewTitleFont");
      sKeys.put(71, "detailSecondaryButtonBackground");
      sKeys.put(72, "detailSecondaryButtonContentFont");
      sKeys.put(73, "detailSecondaryButtonFont");
      sKeys.put(74, "detailSecondaryDownload");
      sKeys.put(75, "detailSecondaryGradient");
      sKeys.put(76, "detailSecondaryGradientEnd");
      sKeys.put(77, "detailSecondaryGradientStart");
      sKeys.put(78, "detailSecondaryReadingList");
      sKeys.put(79, "detailSongItemArtistFont");
      sKeys.put(80, "detailSongItemTitleFont");
      sKeys.put(81, "detailTitleFont");
      sKeys.put(82, "detailUpcomingTitleColor");
      sKeys.put(83, "detailUpcomingTitleFont");
      sKeys.put(84, "dragHandleTintColor");
      sKeys.put(85, "editModeButtonFont");
      sKeys.put(86, "editModeDelete");
      sKeys.put(87, "editModeDeleteSelector");
      sKeys.put(88, "editModeSelectAll");
      sKeys.put(89, "editModeSelectAllSelector");
      sKeys.put(90, "emptyLibraryButtonBackgroundColor");
      sKeys.put(91, "emptyLibraryButtonTextColor");
      sKeys.put(92, "emptyLibraryDescriptionColor");
      sKeys.put(93, "emptyLibraryTitle");
      sKeys.put(94, "filterListItemBackgroundColor");
      sKeys.put(95, "filterListItemBackgroundSelectedColor");
      // Ids 96 to 113 hold the library edit-mode button names. They form Default, Disabled and
      // Pressed triples for background, stroke and text of two buttons. For example, 100 returns
      // "libraryEditModeDeleteButtonBackgroundStrokeDisabledColor".
      sKeys.put(96, "libraryEditModeDeleteButtonBackgroundDefaultColor");
      sKeys.put(97, "libraryEditModeDeleteButtonBackgroundDisabledColor");
      sKeys.put(98, "libraryEditModeDeleteButtonBackgroundPressedColor");
      sKeys.put(99, "libraryEditModeDeleteButtonBackgroundStrokeDefaultColor");
      sKeys.put(100, "libraryEditModeDeleteButtonBackgroundStrokeDisabledColor");
      sKeys.put(101, "libraryEditModeDeleteButtonBackgroundStrokePressedColor");
      sKeys.put(102, "libraryEditModeDeleteButtonTextDefaultColor");
      sKeys.put(103, "libraryEditModeDeleteButtonTextDisabledColor");
      sKeys.put(104, "libraryEditModeDeleteButtonTextPressedColor");
      sKeys.put(105, "libraryEditModeSelectAllButtonBackgroundDefaultColor");
      sKeys.put(106, "libraryEditModeSelectAllButtonBackgroundDisabledColor");
      sKeys.put(107, "libraryEditModeSelectAllButtonBackgroundPressedColor");
      sKeys.put(108, "libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor");
      sKeys.put(109, "libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor");
      sKeys.put(110, "libraryEditModeSelectAllButtonBackgroundStrokePressedColor");
      sKeys.put(111, "libraryEditModeSelectAllButtonTextDefaultColor");
      sKeys.put(112, "libraryEditModeSelectAllButtonTextDisabledColor");
      sKeys.put(113, "libraryEditModeSelectAllButtonTextPressedColor");
      sKeys.put(114, "libraryEmptyLibraryButtonFont");
      sKeys.put(115, "libraryEmptyLibraryDescriptionFont");
      sKeys.put(116, "librarySelectedItemOverlayBackgroundColor");
      sKeys.put(117, "mainBackgroundColor");
      sKeys.put(118, "miniplayerBackgroundColor");
      sKeys.put(119, "miniplayerButtonTint");
      sKeys.put(120, "miniplayerRemainingColor");
      sKeys.put(121, "miniplayerRemainingFont");
      sKeys.put(122, "miniplayerTitleColor");
      sKeys.put(123, "miniplayerTitleFont");
      sKeys.put(124, "musicItemArtistColor");
      sKeys.put(125, "musicItemCaretColor");
      sKeys.put(126, "musicItemTitleColor");
      sKeys.put(127, "playerAuthorFont");
      sKeys.put(128, "playerCoverBackgroundGradient");
      sKeys.put(129, "playerDarkTintColor");
      sKeys.put(130, "playerMainTintColor");
      sKeys.put(131, "playerNoConnectionBackgroundColor");
      sKeys.put(132, "playerNoConnectionColor");
      sKeys.put(133, "playerPlayerBackgroundColor");
      sKeys.put(134, "playerSeekBar");
      sKeys.put(135, "playerSeekBarPositionFont");
      sKeys.put(136, "playerSeekBarProgressBackgroundTintColor");
      sKeys.put(137, "playerSeekBarProgressTintColor");
      sKeys.put(138, "playerSeekBarRemainingFont");
      sKeys.put(139, "playerSeekBarThumbTintColor");
      sKeys.put(140, "playerSheetBackground");
      sKeys.put(141, "playerSheetListItemFont");
      sKeys.put(142, "playerSheetText");
      sKeys.put(143, "playerSleepTimerFont");
      sKeys.put(144, "playerSleepTimerOffColor");
      sKeys.put(145, "playerSleepTimerOnColor");
      sKeys.put(146, "playerSpeedButtonFont");
      sKeys.put(147, "playerTitleFont");
      sKeys.put(148, "playerTocBackgroundColor");
      sKeys.put(149, "playerTocEntryDurationFont");
      sKeys.put(150, "playerTocEntryNotPlayableColor");
      sKeys.put(151, "playerTocEntryProgressBarBackgroundTintColor");
      sKeys.put(152, "playerTocEntryProgressBarTintColor");
      sKeys.put(153, "playerTocEntrySelectedBackgroundColor");
      sKeys.put(154, "playerTocEntrySelectedColor");
      sKeys.put(155, "playerTocEntryTitleFont");
      sKeys.put(156, "playerTocEntryUnselectedColor");
      sKeys.put(157, "playerTocProgressHeaderProgress");
      sKeys.put(158, "playerTocProgressHeaderProgressColor");
      sKeys.put(159, "playerTocProgressHeaderRemaining");
      sKeys.put(160, "playerTocProgressHeaderRemainingColor");
      sKeys.put(161, "playerTotalTimeRemainingFont");
      sKeys.put(162, "podcastEpisodeCountFont");
      sKeys.put(163, "podcastListAlternateBackgroundColor");
      sKeys.put(164, "podcastListAlternateTextColor");
      sKeys.put(165, "podcastListMainBackgroundColor");
      sKeys.put(166, "podcastListMainTextColor");
      sKeys.put(167, "primaryColor");
      sKeys.put(168, "primaryDarkColor");
      sKeys.put(169, "progressUnitFont");
      sKeys.put(170, "progressValueFont");
      // Ids 171 to 202 hold four blocks of eight reader theme names, one block per theme, with the
      // same eight suffixes in the same order. A given suffix therefore repeats every 8 ids: 175,
      // 183, 191 and 199 are the PageColor names for Black, Dark, Sepia and White.
      sKeys.put(171, "readerThemeBlackAuxiliaryViewBackgroundColor");
      sKeys.put(172, "readerThemeBlackButtonBorderColor");
      sKeys.put(173, "readerThemeBlackControlTintColor");
      sKeys.put(174, "readerThemeBlackInactiveColor");
      sKeys.put(175, "readerThemeBlackPageColor");
      sKeys.put(176, "readerThemeBlackSelectedButtonBorderColor");
      sKeys.put(177, "readerThemeBlackTextColor");
      sKeys.put(178, "readerThemeBlackTocEntryTitleColor");
      sKeys.put(179, "readerThemeDarkAuxiliaryViewBackgroundColor");
      sKeys.put(180, "readerThemeDarkButtonBorderColor");
      sKeys.put(181, "readerThemeDarkControlTintColor");
      sKeys.put(182, "readerThemeDarkInactiveColor");
      sKeys.put(183, "readerThemeDarkPageColor");
      sKeys.put(184, "readerThemeDarkSelectedButtonBorderColor");
      sKeys.put(185, "readerThemeDarkTextColor");
      sKeys.put(186, "readerThemeDarkTocEntryTitleColor");
      sKeys.put(187, "readerThemeSepiaAuxiliaryViewBackgroundColor");
      sKeys.put(188, "readerThemeSepiaButtonBorderColor");
      sKeys.put(189, "readerThemeSepiaControlTintColor");
      sKeys.put(190, "readerThemeSepiaInactiveColor");
      sKeys.put(191, "readerThemeSepiaPageColor");
      sKeys.put(192, "readerThemeSepiaSelectedButtonBorderColor");
      sKeys.put(193, "readerThemeSepiaTextColor");
      sKeys.put(194, "readerThemeSepiaTocEntryTitleColor");
      sKeys.put(195, "readerThemeWhiteAuxiliaryViewBackgroundColor");
      sKeys.put(196, "readerThemeWhiteButtonBorderColor");
      sKeys.put(197, "readerThemeWhiteControlTintColor");
      sKeys.put(198, "readerThemeWhiteInactiveColor");
      sKeys.put(199, "readerThemeWhitePageColor");
      sKeys.put(200, "readerThemeWhiteSelectedButtonBorderColor");
      sKeys.put(201, "readerThemeWhiteTextColor");
      sKeys.put(202, "readerThemeWhiteTocEntryTitleColor");
      sKeys.put(203, "removeCircleTintColor");
      sKeys.put(204, "reviewButtonTitle");
      sKeys.put(205, "searchFieldBackground");
      sKeys.put(206, "searchFieldContainerBackgroundColor");
      sKeys.put(207, "searchViewFont");
      sKeys.put(208, "secondaryButtonFillSelectedColor");
      sKeys.put(209, "secondaryButtonFillUnselectedColor");
      sKeys.put(210, "secondaryButtonStrokeSelectedColor");
      sKeys.put(211, "secondaryButtonStrokeUnselectedColor");
      sKeys.put(212, "secondaryButtonTextColor");
      sKeys.put(213, "secondaryButtonTintSelectedColor");
      sKeys.put(214, "secondaryButtonTintUnselectedColor");
      sKeys.put(215, "segmentedControlCheckedFont");
      sKeys.put(216, "segmentedControlFont");
      sKeys.put(217, "segmentedControlTintColor");
      sKeys.put(218, "segmentedControlUncheckedFont");
      sKeys.put(219, "smallIconTint");
      sKeys.put(220, "tabBar");
      sKeys.put(221, "tabBarBackgroundColor");
      sKeys.put(222, "tabBarTintSelectedColor");
      sKeys.put(223, "tabBarTintUnselectedColor");
      sKeys.put(224, "transparentColor");
      // 225 is the highest id, so convertBrIdToString returns a name only for inputs from 0 to
      // 225.
      sKeys.put(225, "unselectedColor");
    }

    /**
     * Private constructor, so no code outside the class can create an instance; all access goes
     * through the static sKeys.
     */
    private InnerBrLookup() {}
  }

  /**
   * Static table from root-view tag strings to R.layout ids, read by getLayoutId. Its 34 keys are
   * the same strings getDataBinder compares against, so renaming a layout means changing both
   * places together.
   */
  public static class InnerLayoutIdLookup {
    /**
     * Keyed by String so that tags are matched by value, not identity. Capacity 34 matches the 34
     * puts below.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(34);

    static {
      // Each key is "layout/" plus the resource name plus "_0", the same form getDataBinder
      // expects on the root view. For example, "layout/activity_audiobook_player_0" maps to
      // R.layout.activity_audiobook_player.
      sKeys.put("layout/activity_audiobook_player_0", R.layout.activity_audiobook_player);
      sKeys.put("layout/audiobooks_sheet_list_item_0", R.layout.audiobooks_sheet_list_item);
      sKeys.put("layout/audiobooks_toc_entry_0", R.layout.audiobooks_toc_entry);
      sKeys.put("layout/booklibraryui_action_bar_playlist_0", R.layout.booklibraryui_action_bar_playlist);
      sKeys.put("layout/booklibraryui_action_bar_title_0", R.layout.booklibraryui_action_bar_title);
      sKeys.put("layout/booklibraryui_action_bar_title_default_0", R.layout.booklibraryui_action_bar_title_default);
      sKeys.put("layout/booklibraryui_add_to_playlist_item_0", R.layout.booklibraryui_add_to_playlist_item);
      sKeys.put("layout/booklibraryui_book_actions_menu_item_0", R.layout.booklibraryui_book_actions_menu_item);
      sKeys.put("layout/booklibraryui_book_detail_item_0", R.layout.booklibraryui_book_detail_item);
      sKeys.put("layout/booklibraryui_book_list_item_0", R.layout.booklibraryui_book_list_item);
      sKeys.put("layout/booklibraryui_category_list_item_0", R.layout.booklibraryui_category_list_item);
      sKeys.put("layout/booklibraryui_composition_list_item_0", R.layout.booklibraryui_composition_list_item);
      sKeys.put("layout/booklibraryui_custom_action_bar_0", R.layout.booklibraryui_custom_action_bar);
      sKeys.put("layout/booklibraryui_detail_cover_header_0", R.layout.booklibraryui_detail_cover_header);
      sKeys.put("layout/booklibraryui_detail_music_item_0", R.layout.booklibraryui_detail_music_item);
      sKeys.put("layout/booklibraryui_detail_related_list_0", R.layout.booklibraryui_detail_related_list);
      sKeys.put("layout/booklibraryui_detail_title_author_0", R.layout.booklibraryui_detail_title_author);
      sKeys.put("layout/booklibraryui_fragment_book_details_0", R.layout.booklibraryui_fragment_book_details);
      sKeys.put("layout/booklibraryui_fragment_library_0", R.layout.booklibraryui_fragment_library);
      sKeys.put("layout/booklibraryui_fragment_search_0", R.layout.booklibraryui_fragment_search);
      sKeys.put("layout/booklibraryui_library_segmented_control_segments_0", R.layout.booklibraryui_library_segmented_control_segments);
      sKeys.put("layout/booklibraryui_loading_error_overlay_0", R.layout.booklibraryui_loading_error_overlay);
      sKeys.put("layout/booklibraryui_loading_spinner_0", R.layout.booklibraryui_loading_spinner);
      sKeys.put("layout/booklibraryui_loading_spinner_overlay_0", R.layout.booklibraryui_loading_spinner_overlay);
      sKeys.put("layout/booklibraryui_main_layout_0", R.layout.booklibraryui_main_layout);
      sKeys.put("layout/booklibraryui_media_filter_picker_item_0", R.layout.booklibraryui_media_filter_picker_item);
      sKeys.put("layout/booklibraryui_miniplayer_0", R.layout.booklibraryui_miniplayer);
      sKeys.put("layout/booklibraryui_rate_book_0", R.layout.booklibraryui_rate_book);
      sKeys.put("layout/booklibraryui_search_button_0", R.layout.booklibraryui_search_button);
      sKeys.put("layout/booklibraryui_segmented_control_book_type_segments_0", R.layout.booklibraryui_segmented_control_book_type_segments);
      sKeys.put("layout/booklibraryui_spinner_dialog_0", R.layout.booklibraryui_spinner_dialog);
      sKeys.put("layout/empty_sheet_layout_0", R.layout.empty_sheet_layout);
      sKeys.put("layout/reading_activity_action_bar_layout_0", R.layout.reading_activity_action_bar_layout);
      // Last entry. With it, the table has one key for every ordinal in INTERNAL_LAYOUT_ID_LOOKUP.
      sKeys.put("layout/toc_entry_0", R.layout.toc_entry);
    }

    /**
     * Same private-constructor pattern as InnerBrLookup: the class only holds its static table and
     * is never instantiated.
     */
    private InnerLayoutIdLookup() {}
  }
}
