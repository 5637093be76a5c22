/*
 * Assembles a Driver for one view. It builds the screen layouter first and gives up with a warning
 * if none fits. It then creates one set of helpers (value scaler, date formatters, function
 * environment, analytics, shared state) and passes the same instances to both the size and
 * placement calculators. Because that SharedState is also handed to the Driver, its accessed keys
 * cover reads made through either calculator.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting

data class DriverFactory(
  val articleDateFormatter: NewsArticleDateFormatting,
  val clock: Clock,
  val eventWriter: EventWriter,
  val typefaceMetrics: TypefaceMetrics,
  val savedArticles: SavedArticles,
  val sharedStateStorage: SharedStateStorage,
) {
  fun makeDriver(
    assetAccess: AssetAccess,
    layoutSpec: LayoutSpecification,
    log: StylingLog,
    sdkIntegrations: SDKIntegrations,
    sectionInfo: FeedSectionInfo,
    scale: Double,
    userIsSignedInProvider: UserIsSignedInProvider,
    viewInfo: ViewInfo,
  ): Driver? {
    val dateFormatters = DateFormatters.makeFromLayoutSpec(layoutSpec)
    val functionEnvironment = LiveFunctionEnvironment(userIsSignedInProvider)
    val layouter = ScreenLayouter.make(
      assetAccess,
      dateFormatters,
      functionEnvironment,
      layoutSpec,
      log,
      sectionInfo,
      viewInfo,
      scale,
      typefaceMetrics,
    )
    // Without a layouter none of the calculators below can be built, so the caller gets null
    // instead of a Driver.
    if (layouter == null) {
      log.warn("Couldn't find a screen layout for view", map = mapOf("viewInfo" to viewInfo))
      return null
    }
    // Scaling is derived from the view's own scale together with the requested scale.
    val valueScaler = ValueScaler(viewInfo.scale, scale)
    val fonts = Fonts(listOf())
    val context = DefaultContext(
      assetAccess,
      dateFormatters,
      fonts,
      valueScaler,
      EmptyNamespace,
      typefaceMetrics,
    )
    val analytics = Analytics(eventWriter)
    // A new SharedState is made for each driver, wrapped around the factory's shared storage.
    val sharedState = SharedState(sharedStateStorage)
    val columnCalc = ColumnPositionCalculator(layouter)
    // Each call gives the base context with the item's namespace.
    val placeCalc = { namespace: EvaluationNamespace -> context.copy(namespace = namespace) }
    val pixelRounder = layouter.makeRounder()
    val placementCalculator = PlacementCalculator(
      analytics,
      assetAccess,
      dateFormatters,
      functionEnvironment,
      layoutSpec,
      log,
      placeCalc,
      pixelRounder,
      valueScaler,
      layouter,
      sdkIntegrations,
      sharedState,
      typefaceMetrics,
    )
    val sizeCalculator = SizeCalculator.make(
      analytics,
      articleDateFormatter,
      assetAccess,
      dateFormatters,
      functionEnvironment,
      layoutSpec,
      log,
      valueScaler,
      layouter,
      sharedState,
      typefaceMetrics,
      viewInfo,
      savedArticles,
      sdkIntegrations,
    )

    // The layouter is passed again as the Driver's screen layouter, which the Driver uses to turn
    // news items into item infos.
    return Driver(
      columnCalc,
      log,
      placementCalculator,
      layouter,
      sharedState,
      sizeCalculator,
    )
  }
}
