/*
 * Shows one edition's cover, title and download progress in a grid cell, and reports taps on the
 * cover. It is bound, updated and recycled by its adapter. The current edition is kept in a field
 * so that deferred work started by a bind can detect that the holder was rebound or recycled in
 * the meantime.
 */
package fi.selbenix.maggio.library.ui.editions.product

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class EditionViewHolder(
    private val binding: MRecyclerGridItemIssueBinding,
    private val coverProvider: EditionCoverBitmapProvider,
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition>,
    private val scope: CoroutineScope,
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Compared by identity inside the posted bind block, and cleared by recycle, to stop stale
     * work from drawing into a reused cell.
     */
    var edition: Edition? = null
    private var loadCoverCancelable: Cancelable? = null

    fun bind(edition: Edition, information: EditionDownloadInformation?) {
        this.edition = edition

        // Cover, title and progress are applied on a later pass of the view's message queue, not
        // immediately inside bind.
        binding.root.post {
            // Skips the update if another bind or a recycle happened before this block ran.
            if (this.edition !== edition) return@post
            loadCoverCancelable = configureCover(edition, binding, coverProvider)
            binding.mName.text = edition.title
            binding.root.requestLayout()

            information?.let {
                updateDownloadInformation(it)
            }
        }

        binding.mImage.setOnClickListener {
            // emit suspends, so it runs in a coroutine on the given scope.
            scope.launch { mutableEditionTappedFlow.emit(edition) }
        }
    }

    /**
     * Clears the edition first so that any pending posted bind bails out, then cancels the cover
     * load and resets the image and progress views.
     */
    fun recycle() {
        edition = null
        loadCoverCancelable?.cancel()
        binding.mImage.setImageBitmap(null)
        binding.mIssueLoadingProgress.isVisible = false
    }

    fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
        updateDownloadProgressView(
            binding.mImage,
            binding.mIssueLoadingProgress,
            binding.mPreparingSpinner.root,
            downloadInformation,
        )
    }
}
