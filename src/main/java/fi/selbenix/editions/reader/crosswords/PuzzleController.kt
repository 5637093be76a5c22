/*
 * Connects a crossword view to its saved fill state. Each user event from the view yields a new
 * view model, which the controller keeps and pushes back to the view. Construction builds the view
 * model, the view and the highlight coordinator, registers itself as the view's listener, then
 * loads saved state asynchronously and swaps in the loaded model. Character changes are saved
 * through the store. When no state file exists yet at save time, the listener is told about the
 * first character and interaction is recorded for the hint logic. Navigation moves the active box
 * to a neighbour along the current orientation.
 */
package fi.selbenix.editions.reader.crosswords

import android.content.Context
import androidx.compose.ui.unit.IntSize
import java.lang.ref.WeakReference

class PuzzleController(
  context: Context,
  val model: CrosswordsModel,
  var scale: Float,
  private val store: PuzzleStore,
  shouldListenForTaps: Boolean = true,
) : PuzzleViewListener {
  private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator
  var viewModel: PuzzleViewModel
  /**
   * Held weakly so the controller does not keep its listener alive; callbacks are silently skipped
   * once it is collected.
   */
  private var listener: WeakReference<PuzzleControllerListener?>? = null
  val view: PuzzleView

  init {
    viewModel = PuzzleViewModel(model, scale)
    val view = PuzzleView(context, viewModel, shouldListenForTaps)
    puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)
    view.setListener(this)
    this.view = view
    // Must run after the view is assigned, because the load completion calls view.update.
    loadState()
  }

  private fun loadState() {
    store.loadState(viewModel) { newViewModel ->
      viewModel = newViewModel
      view.update(newViewModel)
    }
  }

  private fun saveState() {
    // The existence check runs before this save is queued, so it reports false only while no state
    // file has been written, which marks the first entered character.
    store.exists { exists ->
      if (!exists) {
        listener?.get()?.userDidEnterFirstCharacter(this)
        puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
      }

      // Reads the viewModel property when the completion runs on the main thread, so the latest
      // model is saved rather than the one current when saveState was called.
      store.saveState(viewModel)
    }
  }

  private fun goNextFrom(id: String) {
    // An unknown id, or a box with no neighbour in the current orientation, leaves the model and
    // view unchanged.
    val boxViewModel = viewModel.boxViewModels[id] ?: return
    // nextNeighbor yields an index into model.boxes, which is mapped back to a box id for
    // activation.
    val nextBoxIdx = model.boxes[boxViewModel.idx].nextNeighbor(viewModel.orientation) ?: return
    val nextBoxId = model.boxes[nextBoxIdx].id
    viewModel = viewModel.modelWithBoxActivated(nextBoxId)
    view.update(viewModel)
  }

  private fun goPreviousFrom(id: String) {
    val boxViewModel = viewModel.boxViewModels[id] ?: return
    val prevBoxId = model.boxes[boxViewModel.idx].prevNeighbor(viewModel.orientation) ?: return
    val prevBoxView = model.boxes[prevBoxId].id
    viewModel = viewModel.modelWithBoxActivated(prevBoxView)
    view.update(viewModel)
  }

  /**
   * Passing null clears any previous listener.
   */
  fun setListener(listener: PuzzleControllerListener?) {
    listener?.let {
      this.listener = WeakReference(it)
    } ?: run {
      this.listener = null
    }
  }

  fun layoutView() = view.layout(
    viewModel.rect.left,
    viewModel.rect.top,
    viewModel.rect.right,
    viewModel.rect.bottom
  )

  fun layoutView(oldSize: IntSize, newSize: IntSize) {
    val oldWidth = oldSize.width
    val newWidth = newSize.width
    // For example, an old width of 1000 and a new width of 500 give a scale of 2.0.
    scale = oldWidth.toFloat() / newWidth
    viewModel.updateScale(scale)
    view.update(viewModel)
    view.layout(
      (viewModel.rect.left / scale * scale).toInt(),
      (viewModel.rect.top / scale * scale).toInt(),
      (viewModel.rect.right / scale * scale).toInt(),
      (viewModel.rect.bottom / scale * scale).toInt(),
    )
  }

  override fun boxTapped(boxId: String) {
    viewModel = viewModel.modelWithBoxTapped(boxId)
    view.update(viewModel)
    listener?.get()?.onFocusReceived(this)
  }

  override fun charChanged(boxId: String, char: String) {
    // An empty or blank character (a deletion) is still stored but does not move the cursor
    // forward.
    val charHasBeenChanged = char.isNotEmpty() && char.isNotBlank()
    viewModel = viewModel.modelWithCharChange(boxId, char)
    saveState()
    if (charHasBeenChanged) {
      // After a real character, the active box advances to the next box in the current orientation
      // before the view is refreshed.
      goNextFrom(boxId)
    }
    view.update(viewModel)
  }

  fun clearFocus() {
    viewModel = viewModel.modelWithNoFocus()
    view.update(viewModel)
  }

  fun didAppear() {
    puzzleViewHighlightCoordinator.opportunityToHighlight()
  }

  override fun switchOrientation() {
    // With no active box there is nothing to switch. Otherwise, tap handling is replayed on the
    // box that is already active.
    val activePuzzleBoxViewModel = viewModel.activeBoxView ?: return
    viewModel = viewModel.modelWithBoxTapped(activePuzzleBoxViewModel.id)
    view.update(viewModel)
  }

  override fun goBack() {
    val activePuzzleBoxViewModel = viewModel.activeBoxView ?: return
    goPreviousFrom(activePuzzleBoxViewModel.id)
  }

  interface PuzzleControllerListener {
    fun userDidEnterFirstCharacter(puzzleController: PuzzleController)
    fun onFocusReceived(puzzleController: PuzzleController)
  }
}
