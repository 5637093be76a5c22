/*
 * Wraps an Editions SDK instance and connects download coordination, edition taps and deletion
 * around it. Construction starts a collector on the main scope that turns each download error into
 * a paywall presentation or, failing that, a long toast. A feed update emits UPDATING, then, when
 * the SDK reports back, a success or failure result followed by FINISHED, each on its own shared
 * flow. The suspend variant resumes from that same completion callback. Instances come from
 * create, which returns null when SDK set-up throws, and logout cleanup cancels active downloads
 * before deleting downloaded editions.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import android.widget.Toast
import fi.selbenix.Richie
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class EditionsStandalone(
    val editions: Editions,
    context: Context,
    downloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
    private val toastPoster: ForegroundToastPoster,
    private val localeContext: LocaleContext,
) {
    enum class UpdateState {
        UPDATE_FAILED,
        UPDATED,
    }
    /**
     * With replay 0, a value emitted while nobody collects is dropped and late collectors never
     * see it. The extra buffer with DROP_OLDEST lets tryEmit succeed without suspending,
     * discarding the oldest pending value when a collector falls two behind.
     */
    private val updateFeedMutableFlow = MutableSharedFlow<UpdateState>(
        replay = 0,
        extraBufferCapacity = 2,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val updateFlow: SharedFlow<UpdateState> = updateFeedMutableFlow.asSharedFlow()

    enum class UpdateCycleState {
        UPDATING,
        FINISHED,
    }
    /**
     * Same buffering rules as the result flow. UPDATING and FINISHED bracket every update call, so
     * a collector can pair them to show progress.
     */
    private val updateCycleMutableFlow = MutableSharedFlow<UpdateCycleState>(
        replay = 0,
        extraBufferCapacity = 2,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val updateCycleFlow: SharedFlow<UpdateCycleState> = updateCycleMutableFlow.asSharedFlow()

    val downloadCoordinator = EditionsDownloadCoordinator(
        editions.editionPresenter,
        editions.downloadedEditionsManager,
    )
    val editionTapHandler = EditionTapHandler(
        context = context,
        downloadedEditionsProvider = editions.downloadedEditionsProvider,
        editionsPresenter = editions.editionPresenter,
        downloadCoordinator = downloadCoordinator,
    )
    val editionsDeleter = EditionsDeleter(editions.downloadedEditionsManager)

    init {
        // Collection runs in Scopes.main and nothing in this class cancels it.
        downloadCoordinator.errorFlow.onEach { downloadError ->
            val infoException = downloadError.error as? DownloadInfoException
            if (infoException == null) {
                showError(downloadError.error?.message)
            } else {
                // Only DownloadInfoException errors are offered to the paywall presenter. A toast
                // follows only when the presenter returns false. NoEntitlements gets a localized
                // message in place of the exception's own.
                if (!downloadFailurePaywallPresenter.handleEditionDidFailLoading(downloadError.edition, infoException)) {
                    showError(
                        if (infoException == DownloadInfoException.NoEntitlements) {
                            localeContext.getString(R.string.ui_error_downloading_edition_no_entitlements)
                        } else {
                            infoException.message
                        }
                    )
                }
            }
        }.launchIn(Scopes.main)
    }

    /** The SDK's edition provider, or null while the SDK has not finished its set-up. */
    fun editionProviderOrNull(): fi.selbenix.editions.EditionProvider? =
        try {
            // Reading this property throws UninitializedPropertyAccessException until the SDK has
            // assigned it, and that case is turned into null here.
            editions.editionProvider
        } catch (e: UninitializedPropertyAccessException) {
            null
        }

    fun updateFeed()  = updateFeed {}
    /**
     * The callback runs last, after both the result and FINISHED have been emitted, so flow
     * collectors are notified before any waiter resumes.
     */
    private fun updateFeed(callback: () -> Unit) {
        updateCycleMutableFlow.tryEmit(UpdateCycleState.UPDATING)
        editions.updateFeed { hasSucceeded ->
            updateFeedMutableFlow.tryEmit(
                if (hasSucceeded) UpdateState.UPDATED else UpdateState.UPDATE_FAILED
            )
            updateCycleMutableFlow.tryEmit(UpdateCycleState.FINISHED)
            callback()
        }
    }

    /**
     * A null message becomes "Unknown error" before being inserted into the localized template.
     */
    private fun showError(message: String?) {
        toastPoster.post(
            localeContext.getString(R.string.ui_error_downloading_edition, message ?: "Unknown error"),
            Toast.LENGTH_LONG
        )
    }

    fun cleanupOnLogout() {
        // Downloads are cancelled before any deletion starts, within the same coroutine.
        Scopes.main.launchWithOuterScope {
            // Cancel any pending download requests.
            for (activeDownloadEditionInfo in downloadCoordinator.activeDownloads.values) {
                activeDownloadEditionInfo.cancelCallback()
            }
            // The editions are collected into a list first, and deletion then walks that list.
            val downloaded = editions.downloadedEditionsProvider.downloadedEditions().map { it.edition }
            for (edition in downloaded) {
                Log.debug("Deleting edition ${edition.title}")
                editionsDeleter.deleteEdition(edition)
            }
        }
    }

    /**
     * Resumes with Unit whether the update succeeded or failed; callers read updateFlow for the
     * outcome. No cancellation handler is registered, so cancelling the caller does not stop the
     * SDK update.
     */
    suspend fun suspendUpdateFeed(): Unit = suspendCancellableCoroutine<Unit> { continuation ->
        updateFeed { continuation.resume(Unit) }
    }

    companion object {
        suspend fun create(
            richie: Richie,
            tokenProvider: TokenProvider,
            context: Context,
            userProfile: UserProfile,
            downloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
            toastPoster: ForegroundToastPoster,
            localeContext: LocaleContext,
            bookmarksGateway: BookmarksGateway?,
        ): EditionsStandalone? {
            // Any Throwable from building analytics, the configuration or the SDK instance is
            // logged and turned into null, so create returns null instead of throwing.
            val editions = try {
                val analytics = EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger)
                val editionsConfiguration = EditionsConfiguration(
                    storageLocation = userProfile.storageLocation,
                )
                richie.editions(
                    tokenProvider = tokenProvider,
                    analyticsListener = analytics,
                    configuration = editionsConfiguration,
                    bookmarksGateway = bookmarksGateway,
                )
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            if (editions == null) return null
            return EditionsStandalone(
                editions = editions,
                context = context,
                downloadFailurePaywallPresenter = downloadFailurePaywallPresenter,
                toastPoster = toastPoster,
                localeContext = localeContext,
            )
        }
    }
}
