package fi.selbenix.common.privacypolicy

import android.view.View

/** Lets a consent management platform show its own views over the app. */
interface CmpPresentationHelper {
    fun showView(view: View)

    fun removeView(view: View)
}

/** Hands the CMP's views to the helper the app's UI has set, once it exists. */
object CmpPresentationHelperHolder : CmpPresentationHelper {
    @JvmStatic
    var helper: CmpPresentationHelper? = null

    override fun showView(view: View) {
        helper?.showView(view)
    }

    override fun removeView(view: View) {
        helper?.removeView(view)
    }
}
