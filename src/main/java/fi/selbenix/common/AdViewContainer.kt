package fi.selbenix.common

import android.view.View

/** One ad view made by an AdViewProvider, with its life cycle. */
interface AdViewContainer {
    fun preload(callback: () -> Unit)
    fun load(callback: () -> Unit)
    fun getView(): View?
    fun didAppear()
    fun didDisappear()
    fun dispose()
}
