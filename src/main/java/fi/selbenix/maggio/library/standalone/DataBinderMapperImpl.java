/*
 * Answers the data-binding library's lookups for this module: binding objects for a single view or
 * a view array, names for binding-resource ids, and layout ids for tags. The layout table used by
 * getDataBinder holds no entries, so both getDataBinder overloads return null. convertBrIdToString
 * answers from the 226-entry name table in InnerBrLookup, and getLayoutId from the map in
 * InnerLayoutIdLookup. collectDependencies gives the library two further mappers, in a fixed
 * order, to consult alongside this one. All tables are static and are filled once, when their
 * class is loaded.
 */
package fi.selbenix.maggio.library.standalone;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each override reads one of the static tables declared in this class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keyed by layout resource id. It is created with capacity 0 and nothing in this class puts into
   * it, so get returns the SparseIntArray default of 0 for any key.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A result of 0 means the layout is not listed here; only a positive entry leads into the tag
    // check.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only to make sure one is set; a view without a tag fails with an exception
      // instead of a null result.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Reached for any layout id without a positive entry, which with the empty lookup is every id;
    // null tells the caller this mapper made no binding.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before views[0] is read, so the index below cannot go out
    // of bounds.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; the remaining views in the array are not inspected.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // As in the single-view overload, any id not listed falls through to null.
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 2 matches the two mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    // Base-adapter mapper from the data-binding library, added first.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    // Mapper from the booklibraryui package, added second. New instances of both are built on
    // every call, so each call returns a fresh list.
    result.add(new fi.selbenix.booklibraryui.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id with no entry. For example, 1 gives accentColor, 225
    // gives unselectedColor, and 226 or -1 gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gets 0 up front, the same result as a tag that is not found.
    if (tag == null) {
      return 0;
    }
    // The map yields a boxed Integer; the null check below turns a missing tag into 0 instead of
    // letting auto-unboxing throw NullPointerException.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Holds the table that convertBrIdToString reads, which maps binding-resource ids to property
   * names; it cannot be instantiated.
   */
  public static class InnerBrLookup {
    /**
     * Initial capacity 226 matches ids 0 through 225 put by the static block, so the array does
     * not need to grow while it is filled.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(226);

    static {
      // Id 0 is _all. Ids 1 to 225 are contiguous and follow the names in case-sensitive
      // alphabetical order.
      sKeys.put(0, "_all");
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
      // Ids 96 to 113 cover the edit-mode delete and select-all buttons. Each button has
      // background, stroke and text colors in three states (default, disabled, pressed), which is
      // nine ids per button.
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
      // Ids 171 to 202 repeat the same eight reader-theme properties for Black, Dark, Sepia and
      // White in that order, so each theme's block spans eight ids. For example, PageColor is 175,
      // 183, 191 and 199.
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
      // 225 is the highest id in the table; convertBrIdToString returns null for any id above it.
      sKeys.put(225, "unselectedColor");
    }

    /**
     * The private constructor blocks instantiation, so the table is reached only through the
     * static field.
     */
    private InnerBrLookup() {}
  }

  /**
   * Holds the tag-to-layout-id map that getLayoutId reads.
   */
  public static class InnerLayoutIdLookup {
    /**
     * Created with capacity 0, and nothing in this class adds entries, so a lookup here finds null
     * and getLayoutId reports 0.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);

    /**
     * As in InnerBrLookup, the private constructor leaves only static access.
     */
    private InnerLayoutIdLookup() {}
  }
}
