/*
 * Keeps per-type stacks of reusable news views, so layouts can take a view from a pool and give
 * whole hierarchies back. Each dequeue pops the most recently returned view of its kind, or builds
 * a new one when that pool is empty. returnViewHierarchy walks a returned tree, sending the
 * children of cards and plain frames back before the container itself. Each private return method
 * detaches the view, resets its state and keeps it only while its pool holds fewer than 20. The
 * pools are plain lists with no locking, and every method asserts the main thread.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.n3k.removeFromParent

internal class News3000ViewPool(
    private val context: Context,
) {
    /**
     * Holds only PlainFrameLayout instances, since returnViewHierarchy sends nothing else to
     * returnView.
     */
    private val views: MutableList<FrameLayout> = mutableListOf()
    private val styleViews: MutableList<PlainCardView> = mutableListOf()
    private val imageViews: MutableList<NewsImageView> = mutableListOf()
    private val gradientViews: MutableList<GradientView> = mutableListOf()
    private val videoViews: MutableList<NewsVideoView> = mutableListOf()
    private val wrappedLabels: MutableList<LabelWrapper> = mutableListOf()

    fun dequeueView(): FrameLayout {
        Assertions.assertMainThread()

        return if (views.isEmpty()) {
            PlainFrameLayout(context)
        } else {
            // Removing from the end makes each pool last-in first-out and avoids shifting the
            // list.
            views.removeAt(views.lastIndex)
        }
    }

    fun dequeueStyleView(): PlainCardView {
        Assertions.assertMainThread()

        return if (styleViews.isEmpty()) {
            PlainCardView(context)
        } else {
            styleViews.removeAt(styleViews.lastIndex)
        }
    }

    fun dequeueImageView(): NewsImageView {
        Assertions.assertMainThread()

        return if (imageViews.isEmpty()) {
            NewsImageView(context)
        } else {
            imageViews.removeAt(imageViews.lastIndex)
        }
    }

    fun dequeueGradientView(): GradientView {
        Assertions.assertMainThread()

        return if (gradientViews.isEmpty()) {
            GradientView(context)
        } else {
            gradientViews.removeAt(gradientViews.lastIndex)
        }
    }

    fun dequeueVideoView(): NewsVideoView {
        Assertions.assertMainThread()

        return if (videoViews.isEmpty()) {
            NewsVideoView(context)
        } else {
            videoViews.removeAt(videoViews.lastIndex)
        }
    }

    fun dequeueLabelWrapper(): LabelWrapper {
        Assertions.assertMainThread()

        return if (wrappedLabels.isEmpty()) {
            LabelWrapper(context)
        } else {
            wrappedLabels.removeAt(wrappedLabels.lastIndex)
        }
    }

    /**
     * Branches are tried in order and the first match wins; views of any other type are left as
     * they are.
     */
    fun returnViewHierarchy(view: View) {
        // Ads are not pooled
        if (view is BannerAdView) return
        // Handle types
        else if (view is GradientView) returnGradientView(view)
        else if (view is NewsImageView) returnImageView(view)
        else if (view is LabelWrapper) returnWrappedLabel(view)
        // Handle subclass that allow hierarchy to be broken down and returned
        else if (view is PlainCardView) {
            // Children are copied with toList before recursion, because each return detaches its
            // child and would otherwise change the sequence being iterated.
            view.children.toList().onEach(::returnViewHierarchy)
            returnStyleView(view)
        } else if (view is PlainFrameLayout) {
            view.children.toList().onEach(::returnViewHierarchy)
            returnView(view)
        } else if (view is NewsVideoView) {
            returnVideoView(view)
        } else return
    }

    private fun returnGradientView(view: GradientView) {
        Assertions.assertMainThread()

        view.removeFromParent()

        // With 20 views already pooled, the returned view is detached but not kept.
        if (gradientViews.size < 20) {
            gradientViews.add(view)
        }
    }

    private fun returnImageView(view: NewsImageView) {
        Assertions.assertMainThread()

        view.removeFromParent()
        // cancel runs even when the pool is full; only kept views get their drawable and
        // background cleared.
        view.cancel()

        if (imageViews.size < 20) {
            view.imageView.setImageDrawable(null)
            view.imageView.setBackgroundColor(Color.TRANSPARENT)
            imageViews.add(view)
        }
    }

    private fun returnStyleView(view: PlainCardView) {
        Assertions.assertMainThread()

        view.removeFromParent()

        // Background, corner radius and border are reset, so a reused card does not carry the
        // previous tile's style.
        if (styleViews.size < 20) {
            view.setCardBackgroundColor(Color.TRANSPARENT)
            view.radius = 0f
            view.borderColor = null
            view.borderWidth = null
            styleViews.add(view)
        }
    }

    private fun returnVideoView(view: NewsVideoView) {
        Assertions.assertMainThread()

        view.removeFromParent()
        view.cancel()

        if (videoViews.size < 20) {
            // recycle is called only on views that will be kept.
            view.recycle()
            videoViews.add(view)
        }
    }

    private fun returnView(view: FrameLayout) {
        Assertions.assertMainThread()

        view.removeFromParent()

        if (views.size < 20) {
            view.setBackgroundColor(Color.TRANSPARENT)
            views.add(view)
        }
    }

    private fun returnWrappedLabel(view: LabelWrapper) {
        Assertions.assertMainThread()

        view.removeFromParent()

        if (wrappedLabels.size < 20) {
            view.label.text = null
            view.setBackgroundColor(Color.TRANSPARENT)
            wrappedLabels.add(view)
        }
    }
}
