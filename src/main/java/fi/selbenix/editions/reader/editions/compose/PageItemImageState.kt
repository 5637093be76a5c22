/*
 * Keeps one page's thumbnail and tiled full-render bitmap in Compose state, so composables that
 * read them recompose when either changes. setNewSize takes a layout size, a zoom percentage and a
 * render mode, records the target size and, when needed, launches requestImage in the supplied
 * scope. requestImage runs on the CPU pool, fetches a thumbnail only while none is held, then, in
 * full-render mode, fetches the tiled image for the current size.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PageItemImageState(
    val page: Page,
    private val imageProvider: EditionsReaderImageProvider,
    private val densityDpi: Int,
    private val scope: CoroutineScope
) {
    /**
     * Is true only while a thumbnail request is in flight, and setNewSize reads it to skip
     * launching another non-full-render request at 100%.
     */
    var thumbnailIsRendering: Boolean = false

    /**
     * With structural equality, assigning a bitmap equal to the current one triggers no
     * recomposition.
     */
    private val thumbnailState = mutableStateOf<PageBitmap?>(null, structuralEqualityPolicy())
    private val bitmapState = mutableStateOf<PageBitmap?>(null, structuralEqualityPolicy())

    var thumbnail: PageBitmap?
        get() = thumbnailState.value
        set(newValue) {
            thumbnailState.value = newValue
        }

    var bitmap: PageBitmap?
        get() = bitmapState.value
        set(newValue) {
            bitmapState.value = newValue
        }

    /**
     * Holds the pixel target that requestImage renders for, which is written only by setNewSize.
     */
    var size: IntSize = IntSize.Zero
        private set
    var position: Offset = Offset.Zero
    var drawSize: IntSize = IntSize.Zero

    val paintContext = PageItemImagePaintContext()

    var useFullRender = true

    private suspend fun requestImage(useFullRender: Boolean) = withContext(CoroutineContexts.cpuPool) {
        // only request a new thumbnail if currently showing none
        if (thumbnail == null) {
            thumbnailIsRendering = true
            thumbnail = imageProvider.requestThumbnail(page)?.let {
                PageBitmap.Image(it)
            }
            thumbnailIsRendering = false
        }

        if (useFullRender) {
            // Captures the target size first, so a result for a size replaced during the request
            // is dropped: if rendering at 1000x1400 starts and the size changes to 2000x2800, the
            // finished image is not stored.
            val target = size
            val result = imageProvider.requestTiledImage(
                page, fi.selbenix.common.IntSize(
                    target.width,
                    target.height
                )
            )
            if (size == target) {
                bitmap = result
            }
        }
    }

    fun setNewSize(size: IntSize, percentage: Float, useFullRender: Boolean) {
        // initial, size changed or render mode changed
        if (this.size == IntSize.Zero || this.size != size || this.useFullRender != useFullRender) {
            // Computed before useFullRender is overwritten, because the zoomed branch below needs
            // it.
            val modeChanged = this.useFullRender != useFullRender
            this.useFullRender = useFullRender

            // Let's check for max scaling here (100%)
            if(percentage < 1.0f) {
                // below 100 here, let's return here
                return
            } else if (percentage == 1.0f) {
                // simple case with rescale at 100% >
                this.size = size

                if(!useFullRender && thumbnailIsRendering) {
                    // do not do anything as thumbnail rendering is in progress...
                    return
                }

                scope.launch {
                    requestImage(useFullRender)
                }
            }

            // above 100 here, let's use the bigger size as target size
            if (percentage > 1.0f) {
                // calculate page size in pixels
                val _pageSize = if(page.originalSize == IntSize.Zero) page.size else {
                    // Treats originalSize as 1/72-inch units and scales it by density, for example
                    // a width of 595 at 480 dpi gives 595*480/72 = 3966.67, truncated to 3966.
                    androidx.compose.ui.unit.IntSize(
                        width = (page.originalSize.width * densityDpi / 72.0f).toInt(),
                        height = (page.originalSize.height * densityDpi / 72.0f).toInt()
                    )
                }
                val pageSize = _pageSize

                // Launches a new request only when the computed target size or the render mode has
                // changed.
                if(this.size != pageSize || modeChanged) {
                    this.size = pageSize
                    scope.launch {
                        requestImage(useFullRender)
                    }
                }
            }
        }
    }
}
