/*
 * Creates one puzzle controller for each crossword of a page, adds their views to a container and
 * routes taps, focus and layout to them. setContainerView must run first, because it fills the
 * controller list that every other method walks, and each call rebuilds that list from scratch.
 * Each controller reports back through the listener methods, which keep focus on one puzzle at a
 * time.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import fi.selbenix.editions.reader.crosswords.PuzzleController
import fi.selbenix.editions.reader.crosswords.PuzzleStore
import fi.selbenix.editions.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.editions.reader.editions.Page
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ComposePuzzleManager(private val page: Page, private val model: CrosswordsPageModel, private val storagePath: String, private val keyboardController: SoftwareKeyboardController?, private val didStartFillingCrossword: () -> Unit) : PuzzleController.PuzzleControllerListener {
    private val controllers = ArrayList<PuzzleController>()
    private var viewContainer: PuzzlesViewContainer? = null
    /**
     * One background thread is shared by all puzzle stores of this manager, so their file reads
     * and writes run one after another.
     */
    private val fileSystemExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        didStartFillingCrossword()
    }

    override fun onFocusReceived(controller: PuzzleController) {
        for (candidate in controllers) {
            // The identity comparison means only the controller that just received focus keeps it.
            if (controller !== candidate) {
                candidate.clearFocus()
            }
        }
    }

    fun clearFocus() {
        for (controller in controllers) {
            controller.clearFocus()
        }
        keyboardController?.hide()
    }

    fun handleTap(location: Offset) {
        // The first controller whose view contains the point handles the tap. A tap outside every
        // puzzle falls through to clearFocus, which also hides the keyboard.
        controllers.firstOrNull { it.view.containsPoint(location) }?.view?.handleTap(location) ?: clearFocus()
    }

    fun invalidate() {
        viewContainer = null
        controllers.clear()
    }

    fun puzzlesDidAppear() {
        controllers.forEach { it.didAppear() }
    }

    fun setContainerView(context: Context, view: PuzzlesViewContainer) {
        // Clearing first stops repeated calls from stacking up controllers for the same
        // crosswords.
        this.invalidate()
        viewContainer = view
        model.crosswords.forEach { puzzleModel ->
            val file = File(storagePath, puzzleModel.id + page.id).absolutePath
            val store = PuzzleStore(file, fileSystemExecutor, UiThreadExecutor)
            val controller = PuzzleController(context, puzzleModel, 1.0f, store, false)
            controller.setListener(this)
            controllers.add(controller)
            viewContainer?.addView(controller.view)
        }
    }

    fun updatePuzzlesLayouts(size: IntSize) {
        controllers.forEach { it.layoutView(size, page.size) }
    }
}
