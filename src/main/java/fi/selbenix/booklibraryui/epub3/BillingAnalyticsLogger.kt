/*
 * Tracks reading progress per book and sends a "book" analytics event through AdManager whenever
 * progress moves forward and logging isn't suppressed. onPresented must come first, since progress
 * for a book with no state is ignored, and onDismissed drops that state.
 */
package fi.selbenix.booklibraryui.epub3

import fi.selbenix.ads.AdManager
import fi.selbenix.common.Guid
import fi.selbenix.common.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Class that uses [AdManager] to log analytics events when book content is displayed.
 *
 * Logging is done only for pages advanced while reading for billing purposes.
 */
class BillingAnalyticsLogger(private val adManager: AdManager) : Epub3EventListener {
  private val states: MutableMap<Guid, BookState> = mutableMapOf()
  /**
   * Each entry is copied into every event's properties after guid and pages, so a key with the
   * same name replaces those values.
   */
  var extraAttributes: Map<String, Any>? = null

  override fun onPresented(guid: Guid) {
    Log.verbose { "$guid" }
    states[guid] = BookState.create()
  }

  override fun onDidProgress(guid: Guid, progress: Double, shouldNotLogAnalytics: Boolean) {
    Log.verbose {
      "$guid, progress: $progress, should not log: $shouldNotLogAnalytics"
    }

    val state = states[guid] ?: return

    // The first report after presentation only sets the baseline. Backward or suppressed steps log
    // nothing but still move the baseline at the next line.
    if (state.hasProgress && progress > state.progress && !shouldNotLogAnalytics) {
      logEvent(guid, progress = progress, previousProgress = state.progress)
    }

    state.progress = progress
  }

  override fun onDismissed(guid: Guid) {
    Log.verbose { "$guid" }
    states.remove(guid)
  }

  private fun logEvent(
    guid: Guid,
    progress: Double,
    previousProgress: Double
  ) {
    // This is the reciprocal of the progress step, truncated. For example, a step from 0.25 to
    // 0.30 gives 20. The step is always positive here because the caller checks that progress
    // rose.
    val pages = (1.0 / (progress - previousProgress)).toInt()

    Log.verbose {
      "$guid, progress: $progress, previousProgress: $previousProgress, pages: $pages"
    }

    val hierarchy = JSONArray()
    hierarchy.put("page")
    hierarchy.put("display")

    val properties = JSONObject()
    properties.put("guid", guid.toString())
    properties.put("pages", pages)

    extraAttributes?.let { attrs ->
      attrs.keys.forEach { key ->
        properties.put(key, attrs[key])
      }
    }

    adManager.addAnalyticsEvent("book", hierarchy, properties)
  }

  data class BookState(var progress: Double) {
    val hasProgress: Boolean
      get() = progress >= 0.0

    companion object {
      fun create(): BookState {
        // A negative value means no progress has been seen yet.
        return BookState(progress = -1.0)
      }
    }
  }
}
