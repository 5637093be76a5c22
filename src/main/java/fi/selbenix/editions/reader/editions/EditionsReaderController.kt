/*
 * Builds the model and analytics for one issue presentation and hands them to the Compose reader.
 * The init block looks up the presentation and throws if it is absent. It then converts the
 * presentation to a model, creates analytics and marks the issue as currently reading in the rule
 * engine. onDestroy clears that mark and invalidates the model. The activity decides when
 * didBeginReading and didEndReading are called; the controller only forwards them to analytics.
 */
package fi.selbenix.editions.reader.editions

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.ads.EditionsDynamicAdProvider
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderAnalytics
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.compose.EditionsReader as EditionsReaderContent
import fi.selbenix.editions.reader.rendering.RuleEngine
import kotlinx.coroutines.flow.MutableSharedFlow

class EditionsReaderController constructor(
        private val activity: Activity,
        private val config: EditionsReaderConfiguration = getConfiguration(),
        presentationId : String) {

    private val ruleEngine: RuleEngine = EditionsReader.getInstance().ruleEngine
    /**
     * Null when the reflective lookup fails; the reader content receives it unchanged.
     */
    private val bookmarksGateway: BookmarksGateway? = getBookmarksGateway()

    private val progressStore = ReadingProgressStore(activity)
    /**
     * Public so the activity can emit trim-memory levels that the reader content receives.
     */
    val onTrimMemoryFlow = MutableSharedFlow<Int>()
    private val presentationInfo: EditionsReader.IssuePresentationInfo
    private val readerViewModel : EditionsReaderModel
    private val analytics: EditionsReaderAnalytics

    init {
        // The exception propagates to the activity's onCreate, which catches it and finishes.
        presentationInfo = EditionsReader.getInstance().getPresentationInfo(presentationId) ?: throw Exception("Presentation info not found")
        readerViewModel = presentationInfoToEditionsReaderModel(presentationInfo, EditionsReader.getInstance().adManager)
        analytics = EditionsReaderAnalytics(activity, readerViewModel.edition, presentationInfo.analyticsListener)
        // Set here and reset to null in onDestroy, so the rule engine knows which issue is open
        // only while this controller is alive.
        ruleEngine.setCurrentlyReadingIssue(presentationInfo.issue.ID)
    }

    @Composable
    fun Reader() {
        // Keying remember on the controller keeps the same lambda instances across recompositions,
        // so children are not recomposed for a new callback.
        val onEvent = remember(this) { { event: EditionsReaderEvent -> analytics.handleEvent(event) } }
        val onClose = remember(this) { { activity.finish() } }

        EditionsReaderContent(
                model = readerViewModel,
                progressStore = progressStore,
                dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater(),
                bookmarksGateway = bookmarksGateway,
                onTrimMemoryFlow = onTrimMemoryFlow,
                onEvent = onEvent,
                onExit = onClose)
    }

    /**
     * A new provider and updater are built each time Reader composes. For example, useDynamicAds
     * true with a null adSlotName yields null, and the reader runs without dynamic ads.
     */
    private fun dynamicAdsViewModelUpdater(): EditionsReaderDynamicAdsViewModelUpdater? =
        if (config.useDynamicAds && readerViewModel.edition.adSlotName != null) {
            val dynamicAdProvider = EditionsDynamicAdProvider(EditionsReader.getInstance().adManager, readerViewModel.edition.adSlotName)
            EditionsReaderDynamicAdsViewModelUpdater(readerViewModel, dynamicAdProvider)
        } else null

    fun didBeginReading() {
        analytics.didBeginReading()
    }

    fun didEndReading() {
        analytics.didEndReading()
    }

    /**
     * Called by the activity on every destroy, including configuration changes.
     */
    fun onDestroy() {
        ruleEngine.setCurrentlyReadingIssue(null)
        readerViewModel.invalidate()
    }
}
