/*
 * Builds the latest-editions content for a screen whenever the editions source reports an update.
 * Each update signal starts a coroutine that, one run at a time under a mutex, fetches the newest
 * edition for every configured product tag in three groups, keeps the additional secondary ones
 * only while they are featured, and emits the result on a shared flow.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import java.util.ArrayList
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LatestEditionsFragmentContentProvider(
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope
) {

    /**
     * Created without replay, so a collector only sees content emitted after it subscribes.
     */
    private val contentMutableFlow = MutableSharedFlow<LatestEditionsContent>()
    val contentFlow: SharedFlow<LatestEditionsContent> = contentMutableFlow.asSharedFlow()

    private val updateMutex = Mutex()

    init {
         // Every signal from the update flow causes one full refresh.
         editionsStandalone.updateFlow.onEach {
             updateContent()
         }.launchIn(scope)
    }

    /**
     * Turns the callback-based paginator into a suspend call; the continuation is resumed exactly
     * once on each path.
     */
    private suspend fun latestEditionForProduct(productId: String): Edition? = suspendCoroutine { continuation ->
        val paginator = try {
            // The first edition on the first page returned for this single product is taken as its
            // latest.
            editionsStandalone.editionProviderOrNull()?.editions(listOf(productId), null, null, 1)
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }
        if (paginator == null) {
            // No provider, no paginator or a failure: there is no edition.
            continuation.resume(null)
        } else {
            paginator.next { result ->
                continuation.resume(result.getOrNull()?.editions?.firstOrNull())
            }
        }
    }

    private fun updateContent() {
        // The lock keeps refreshes from overlapping, so emitted contents follow the order the
        // refreshes were triggered.
        scope.launch { updateMutex.withLock {
            // Products are fetched one after another, and those with no edition are dropped.
            val primaryEditions = config.mainProductTags.mapNotNull { productId ->
                latestEditionForProduct(productId)
            }

            val additionalSecondaryEditions = config.publishDateAdditionalSecondaryProductTags.orEmpty()
                .mapNotNull { productId ->
                    latestEditionForProduct(productId)
                }

            val tertiaryEditions = config.secondaryProductTags
                .orEmpty()
                .mapNotNull { productId ->
                    latestEditionForProduct(productId)
                }
            val now = Date()
            val offsetFromUTC = config.publishDateTimezone ?: "UTC"
            GregorianCalendar(TimeZone.getTimeZone(offsetFromUTC)).setTime(now)

            val secondaryEditions = ArrayList<Edition>()
            additionalSecondaryEditions.forEach { edition ->
                val secondaryDateUntil = edition.featuredUntil
                // An edition dated Monday with featuredUntil Wednesday is kept on Tuesday; one
                // without featuredUntil never is.
                if (secondaryDateUntil != null && edition.date <= now && now <= secondaryDateUntil) {
                    secondaryEditions.add(edition)
                }
            }
            val content =
                LatestEditionsContent(
                    primaryEditions,
                    secondaryEditions,
                    tertiaryEditions
                )
            contentMutableFlow.emit(content)
        } }
    }
}
