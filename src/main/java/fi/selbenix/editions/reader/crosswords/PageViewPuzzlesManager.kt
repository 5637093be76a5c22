/*
 * Builds the crossword puzzle views laid over one page of a spread view and keeps them in step
 * with it. On construction it makes one PuzzleController per crossword, each saving to its own
 * PuzzleStore file, and puts their views in one container added to the host as an auxiliary view.
 * The host then drives it through updateLayout, puzzlesDidAppear and invalidate, while controllers
 * call back through the listener when one gains focus or gets its first character. The host is
 * held weakly, so updateLayout and invalidate return early once it has been collected.
 */
package fi.selbenix.editions.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.reader.model.Size
import fi.selbenix.editions.reader.view.AuxiliaryView
import fi.selbenix.editions.reader.view.SpreadView

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PageViewPuzzlesManager(hostView: SpreadView,
                             pageId: String,
                             private val model: CrosswordsPageModel,
                             private val screenDensity: Float,
                             private val storagePath: String,
                             private val userDidStartFillingCrosswordCallback: () -> Unit):
    PuzzleController.PuzzleControllerListener {

    private val hostViewRef: WeakReference<SpreadView> = WeakReference(hostView)
    private val controllers: MutableList<PuzzleController> = mutableListOf()
    /**
     * Store file work for this page runs one task at a time, in submit order. The thread ends
     * once idle, so a manager that is dropped leaves no thread behind, and a save queued after
     * invalidate still runs.
     */
    private val fileSystemExecutor = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()).apply {
        allowCoreThreadTimeOut(true)
    }

    // Null when the host view had no context, or after invalidate().
    private var viewContainer: PuzzlesViewContainer? = null

    init {
        // With no context nothing is built: no controllers, no container, and no auxiliary view is
        // added to the host.
        hostView.context?.apply {
            viewContainer = PuzzlesViewContainer(this, ::updatePuzzlesLayouts, ::clearFocus)

            model.crosswords.forEach {
                val idx = it.id
                // The crossword id is put straight before the page id with no separator, so
                // crossword 3 on page "p12" is stored as "3p12".
                val filename = "$idx$pageId"

                val fullStoragePath = File(storagePath, filename).absolutePath
                val store = PuzzleStore(fullStoragePath, fileSystemExecutor, UiThreadExecutor)
                val controller = PuzzleController(this, it, screenDensity, store)
                controller.setListener(this@PageViewPuzzlesManager)
                controllers.add(controller)

                viewContainer?.addView(controller.view)
            }

            hostView.addAuxiliaryView(AuxiliaryView(view = viewContainer))
        }
    }

    private fun clearFocus() {
        controllers.forEach { it.clearFocus() }
    }

    private fun updatePuzzlesLayouts() {
        controllers.forEach { it.layoutView() }
    }

    fun invalidate() {
        // If the host is already gone this returns before anything is cleared, so the container
        // and controllers stay referenced.
        val hostView = hostViewRef.get() ?: return
        hostView.removeAuxiliaryView(viewContainer)
        viewContainer = null
        controllers.clear()
    }

    override fun onFocusReceived(controller: PuzzleController) {
        // The identity check leaves the controller that just took focus alone and clears every
        // other one, so only it keeps focus.
        controllers.forEach { if (controller !== it) it.clearFocus() }
    }

    fun puzzlesDidAppear() {
        controllers.forEach { it.didAppear() }
    }

    fun updateLayout(pageSize: Size, viewportTop: Int, viewportLeft: Int, width: Int, height: Int) {
        val hostView = hostViewRef.get() ?: return

        val originalWidth = pageSize.width * screenDensity
        val originalHeight = pageSize.height * screenDensity

        // The horizontal scale is used as the view's original scale.
        val scale = width / originalWidth

        // Scaling width by 1/scale gives back the unscaled pixel width. For example, a page 300
        // wide at density 2 is 600; with width 900 the scale is 1.5, so right is viewportLeft +
        // 600. Bottom works the same way with the vertical scale, so the container keeps the
        // page's unscaled size and the auxiliary view applies the scale.
        val right = viewportLeft + ((1f / scale) * width).toInt()
        val bottom = viewportTop + ((1f / (height / originalHeight)) * height).toInt()
        viewContainer?.layout(viewportLeft, viewportTop, right, bottom)

        val auxiliaryView = hostView.getAuxiliaryView(viewContainer)
        // After invalidate the container is null, so no auxiliary view is found and the scale and
        // position are left unset.
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.")
            return
        }

        auxiliaryView.setOriginalScale(scale)
        auxiliaryView.setOriginalPosition(viewportLeft, viewportTop)
    }

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        userDidStartFillingCrosswordCallback()
    }
}
