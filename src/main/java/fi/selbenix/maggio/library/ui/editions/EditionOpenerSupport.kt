/*
 * Finds the edition named by an EditionOpeningInfo and hands it to the editions tap handler, which
 * opens or downloads it. While a download runs, the opener cover shows its progress. openEdition
 * starts collectors on the fragment's view lifecycle scope, so it must be called after the view
 * exists. The collectors emit on viewShouldClose when the download fails or is cancelled, or when
 * an open request for this edition appears. showEditionOpenErrorAlert tells the user an edition
 * can't be opened and runs a callback when dismissed.
 */
package fi.selbenix.maggio.library.ui.editions

import android.app.AlertDialog
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import fi.selbenix.editions.Edition
import fi.selbenix.editions.nextAsync
import fi.selbenix.editions.editionAsync
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionOpenerBinding
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import androidx.lifecycle.lifecycleScope
import java.util.UUID

/**
 * Opens the edition of a bookmark or a push at its page: a downloaded edition opens at once, any
 * other is downloaded first (the cover shows the progress) and opened when ready.
 */
internal class EditionOpenerFragmentController(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val binding: MFragmentEditionOpenerBinding,
    private val fragment: Fragment,
) {
    /**
     * The extra buffer lets tryEmit succeed without suspending while a collector is still busy.
     * There is no replay, so only collectors active at that moment get the signal.
     */
    private val mutableViewShouldClose = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits once the edition has been handed to the reader (or its download failed). */
    val viewShouldClose: Flow<Unit> = mutableViewShouldClose.asSharedFlow()

    /**
     * Remembered so cancelDownload knows which download to stop; it stays null until openEdition
     * finds an edition.
     */
    private var edition: Edition? = null

    /** False when no edition matches the opening info. */
    suspend fun openEdition(info: EditionOpeningInfo): Boolean {
        val edition = findEdition(info) ?: return false
        this.edition = edition
        binding.editionOpenerCover.mName.text = edition.title
        val coordinator = editionsStandalone.downloadCoordinator
        val scope = fragment.viewLifecycleOwner.lifecycleScope
        // Only entries for this edition's id update the cover; other downloads are ignored.
        coordinator.activeDownloadsFlow
            .onEach { downloads ->
                val information = downloads[edition.id] ?: return@onEach
                updateDownloadProgressView(
                    binding.editionOpenerCover.mImage,
                    binding.editionOpenerCover.mIssueLoadingProgress,
                    binding.editionOpenerCover.mPreparingSpinner.root,
                    information,
                )
                // A failed or cancelled download also closes the view, since the edition will not
                // open.
                if (information.state == EditionDownloadState.FAILED || information.state == EditionDownloadState.CANCELLED) {
                    mutableViewShouldClose.tryEmit(Unit)
                }
            }
            .launchIn(scope)
        // Closes the view once an open request for this same edition is emitted.
        coordinator.openEditionRequestFlow
            .filter { it.edition.id == edition.id }
            .onEach { mutableViewShouldClose.tryEmit(Unit) }
            .launchIn(scope)
        binding.editionOpenerSpinner.visibility = View.GONE
        val downloaded = editionsStandalone.editions.downloadedEditionsProvider.isEditionDownloaded(edition.id)
        // The SDK counts pages from 1; the tap handler opens a downloaded edition at once.
        editionsStandalone.editionTapHandler.handleTap(edition, info.page)
        // A downloaded edition needs no progress view, so the close signal goes out right after
        // the tap.
        if (downloaded) mutableViewShouldClose.tryEmit(Unit)
        return true
    }

    fun cancelDownload() {
        val edition = edition ?: return
        // Nothing happens when no edition was found or when it has no active download.
        editionsStandalone.downloadCoordinator.activeDownloads[edition.id]?.cancelCallback?.invoke()
    }

    /**
     * Returns null when there is no edition provider, when the info has neither a guid nor both a
     * title and a product tag, or when the lookup throws.
     */
    private suspend fun findEdition(info: EditionOpeningInfo): Edition? {
        val provider = editionsStandalone.editionProviderOrNull() ?: return null
        return try {
            val guid = info.issueGuid
            if (guid != null) {
                // A malformed guid makes UUID.fromString throw, and the catch below turns that
                // into null.
                provider.editionAsync(UUID.fromString(guid))
            } else {
                val title = info.issueTitle ?: return null
                val tag = info.issueProductTag ?: return null
                // Takes the first edition of the first result page, or null when that page is
                // empty.
                provider.editions(title, tag, 1).nextAsync().editions.firstOrNull()
            }
        } catch (e: Exception) {
            Log.warn("Edition lookup failed: $e")
            null
        }
    }
}

/** Tells that the edition can't be opened; onClose runs when the alert is dismissed. */
internal fun showEditionOpenErrorAlert(context: Context, info: EditionOpeningInfo?, onClose: () -> Unit) {
    val localeContext = Provider.static.localeContext
    // The message names the title, else the guid, else nothing. For example, a null info gives an
    // empty name.
    val name = info?.issueTitle ?: info?.issueGuid ?: ""
    // Dismissing the alert, whether by the close button or otherwise, runs onClose through the
    // dismiss listener.
    AlertDialog.Builder(context)
        .setTitle(localeContext.getString(R.string.ui_edition_open_error_title))
        .setMessage(localeContext.getString(R.string.ui_edition_open_error_message, name))
        .setPositiveButton(localeContext.getString(R.string.ui_close_button)) { _, _ -> }
        .setOnDismissListener { onClose() }
        .show()
}
