/*
 * Sizes and loads edition cover images for grid items, and reflects an edition's download state in
 * the visible grid. Cover height is scaled from the edition's cover proportions to the item's
 * current root width, so the item must already be laid out. Both cover functions return the
 * provider's Cancelable to the caller. Download updates go from the RecyclerView extension to the
 * matching EditionViewHolder, and updateDownloadProgressView turns a state and a progress value
 * into the visibility and size of the overlay views.
 */
package fi.selbenix.maggio.library.ui.editions

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder

fun configureCover(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverProvider: EditionCoverBitmapProvider
): Cancelable {
    val mImage: ImageView = binding.mImage
    val width = binding.root.width
    // Integer math keeps the cover's aspect ratio and truncates, so a 600x800 cover in a 300-wide
    // item gives 800*300/600 = 400.
    val measuredHeight = edition.coverSize.height * width / edition.coverSize.width

    // The image and the selection overlay get the same size, so the overlay lines up with the
    // image.
    mImage.layoutParams = FrameLayout.LayoutParams(width, measuredHeight)
    binding.mSelectedIssueOverlay.layoutParams = FrameLayout.LayoutParams(width, measuredHeight)

    // The error argument is ignored, and the image is set to whatever bitmap the callback
    // delivers.
    return coverProvider.coverBitmapForEdition(
        edition,
        IntSize(width, measuredHeight)
    ) { coverImage, thrownError ->
        mImage.setImageBitmap(coverImage)
    }
}

/**
 * Computes the size and loads the cover like configureCover, but leaves the views' layout params
 * unchanged.
 */
fun configureCoverWithoutResizing(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverProvider: EditionCoverBitmapProvider
): Cancelable {
    val mImage: ImageView = binding.mImage
    val width = binding.root.width
    val measuredHeight = edition.coverSize.height * width / edition.coverSize.width

    return coverProvider.coverBitmapForEdition(
        edition,
        IntSize(width, measuredHeight)
    ) { coverImage, thrownError ->
        mImage.setImageBitmap(coverImage)
    }
}

fun RecyclerView.updateDownloadInformation(info: EditionDownloadInformation) {
    val recyclerView = this
    // Only the visible items are checked, between the first and last visible positions.
    val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
    val first = layoutManager.findFirstVisibleItemPosition()
    val last = layoutManager.findLastVisibleItemPosition()
    // Stops at the first holder showing the same edition id, so at most one holder is updated and
    // off-screen holders are left alone.
    for (i in first..last) {
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(i) ?: continue
        val holder = viewHolder as? EditionViewHolder ?: continue
        if (holder.edition?.id == info.edition.id) {
            holder.updateDownloadInformation(info)
            return
        }
    }
}

/**
 * Shows the progress overlay while downloading and a cover-high spinner while preparing, and hides
 * both once the download is completed, cancelled or failed.
 */
fun updateDownloadProgressView(cover: View, loadingProgressView: View, preparingSpinner: View, downloadInformation: EditionDownloadInformation) {
    when (downloadInformation.state) {
        EditionDownloadState.DOWNLOADING -> {
            loadingProgressView.visibility = View.VISIBLE
            preparingSpinner.visibility = View.GONE
        }
        EditionDownloadState.PREPARING_FOR_PRESENTATION -> {
            loadingProgressView.visibility = View.GONE
            preparingSpinner.visibility = View.VISIBLE
            preparingSpinner.layoutParams.height = cover.height
            preparingSpinner.requestLayout()
        }
        EditionDownloadState.COMPLETED, EditionDownloadState.CANCELLED, EditionDownloadState.FAILED -> {
            loadingProgressView.visibility = View.GONE
            preparingSpinner.visibility = View.GONE
        }
    }
    // Negative progress counts as zero, which leaves the overlay at the full cover width.
    val progress = if (downloadInformation.progress < 0.0f) 0.0f else downloadInformation.progress
    val layoutParams = loadingProgressView.layoutParams
    // The overlay narrows as progress grows, so a 200-wide cover at 0.25 gives 200 - 50 = 150.
    val newWidth = cover.width - (cover.width * progress).toInt()
    // Skipping an unchanged width avoids a layout pass, though the height is not refreshed in that
    // case either.
    if (newWidth == layoutParams.width) {
        return
    }
    layoutParams.width = newWidth
    layoutParams.height = cover.height
    loadingProgressView.requestLayout()
}
