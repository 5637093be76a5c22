/*
 * Turns news items into placed rows by running size calculation, column positioning and row
 * placement in that order. It restarts the whole chain whenever the layout specification yields
 * extra styling modifiers. Omit-placeholder modifiers come from column positions before rows are
 * placed, and force-height modifiers come from the placed rows.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem

class Driver (
  val columnCalc: ColumnPositionCalculator,
  val log: StylingLog,
  val placementCalculator: PlacementCalculator,
  val screenLayouter: ScreenLayouter,
  val sharedState: SharedState,
  val sizeCalculator: SizeCalculator,
) {
  /**
   * Read through from the shared state on each access rather than stored here.
   */
  val accessedStateKeys: Set<String>
    get() = sharedState.accessedKeys

  fun process(
    items: List<NewsItem>,
    layoutSpec: LayoutSpecification,
  ): PlacementOutput = process(itemInfos(items, screenLayouter), layoutSpec)

  // Re-runs the layout with extra modifiers until no further modifiers are produced.
  private fun process(
    itemInfos: List<ItemInfo>,
    layoutSpecification: LayoutSpecification,
    stylingLayoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
  ): PlacementOutput {
    val displayItems = sizeCalculator.displayItems(itemInfos, stylingLayoutModifiers)
    val columnPositions = columnCalc.position(displayItems)
    val layoutModifiers = layoutSpecification.layoutModifiers
    val removeAdjacentPlaceholdersModifiers = layoutModifiers.removeAdjacentPlaceholderImages
    // Skipped once omit-placeholder modifiers are present, so a rerun that already carries them
    // goes straight to row placement.
    if (removeAdjacentPlaceholdersModifiers != null && !stylingLayoutModifiers.containsOmitPlaceholder) {
      val omitAdjacentModifiers = makeOmitAdjacentModifiers(
        removeAdjacentPlaceholdersModifiers,
        columnPositions,
      )
      if (omitAdjacentModifiers.isNotEmpty()) {
        return process(
          itemInfos,
          layoutSpecification,
          stylingLayoutModifiers.adding(omitAdjacentModifiers),
        )
      }
    }
    val rowPositions = placementCalculator.position(columnPositions)
    // The same kind of guard applies to force-height: once such modifiers are present, the rows
    // are returned as placed, which ends the recursion.
    if (!stylingLayoutModifiers.containsForceHeight) {
      val carouselForceHeightModifiers = if (layoutModifiers.forceUniformHeightInCarousel)
        makeForceHeightModifiers(findCarousels(rowPositions.rows))
      else emptyList()
      val forceUniformHeights = layoutModifiers.forceUniformHeight
      val articleLayouts = forceUniformHeights.map { forceUniformHeight ->
        rowPositions.rows.mapNotNull { rowPosition ->
          val rowPositionArticles = rowPosition.mapNotNull { it.article }
          // A row whose first article lacks article info is dropped; return@mapNotNull leaves only
          // this row's lambda, not the whole method.
          val displayArticle =
            rowPositionArticles.firstOrNull()?.articleItem?.articleInfo?.article ?: return@mapNotNull null
          // Since && binds tighter than ||, a row is excluded when its layout style differs, or
          // when the rule requires a collection and the article has no collection title.
          if (displayArticle.layoutStyle != forceUniformHeight.listLayoutStyle ||
              forceUniformHeight.requireCollection && displayArticle.collectionTitle == null) null
          else rowPositionArticles
        }
      }
      // Each rule's matching rows become modifiers separately, and these are then merged after the
      // carousel modifiers.
      val makeForceHeightModifiers = articleLayouts.flatMap { makeForceHeightModifiers(it) }
      val allModifiers = carouselForceHeightModifiers + makeForceHeightModifiers
      if (allModifiers.isNotEmpty()) {
        return process(
          itemInfos,
          layoutSpecification,
          StylingLayoutModifiers(stylingLayoutModifiers.modifiers + allModifiers),
        )
      }
    }
    return rowPositions
  }
}
