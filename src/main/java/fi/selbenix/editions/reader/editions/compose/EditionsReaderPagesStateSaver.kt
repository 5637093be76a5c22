/*
 * Saves the pages state into a Bundle that holds only the current position and whether grid mode
 * was shown. Restore rebuilds fresh layout info from the model and sizes given to this saver, so
 * zoom and scroll offsets are not kept. When the grid flag is set, the rebuilt layout uses the
 * grid layout around the restored position.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlinx.coroutines.CoroutineScope

internal class EditionsReaderPagesStateSaver(
    private val model: EditionsReaderModel,
    private val toolbarHeightPx: Float,
    private val windowSize: IntSize,
    private val behavior: LazyLayoutBehavior,
    private val scope: CoroutineScope,
    private val imageProvider: EditionsReaderImageProvider,
) : Saver<EditionsReaderPagesState, Bundle> {

    override fun SaverScope.save(value: EditionsReaderPagesState): Bundle {
        return Bundle().apply {
            putParcelable("currentItem", value.currentPosition)
            putBoolean("restoreGrid", value.mode == LayoutTransition.State.Grid)
        }
    }

    override fun restore(value: Bundle): EditionsReaderPagesState {
        // Uses the typed getParcelable on API 33 and later and a cast on older versions; a missing
        // or mistyped entry falls back to the first spread's id, whereas first creation falls back
        // to the first content id.
        val position: Position = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            value.getParcelable("currentItem", Position::class.java)
        } else {
            @Suppress("DEPRECATION")
            value.getParcelable<Parcelable>("currentItem") as? Position
        } ?: Position(model.spreads.first().id)
        val restoreGrid = value.getBoolean("restoreGrid", false)

        val layoutInfo = LayoutInfo(swiperSize = windowSize, toolbarHeight = toolbarHeightPx, model = model)

        return EditionsReaderPagesState(
            currentPosition = position,
            layoutInfo = if (restoreGrid) layoutInfo.layoutInfoGrid(position) else layoutInfo,
            behavior = behavior,
            scope = scope,
            imageProvider = imageProvider,
        )
    }
}
