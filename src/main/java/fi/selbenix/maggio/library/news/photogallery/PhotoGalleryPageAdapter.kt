/*
 * Builds the swipeable pages of a photo gallery, one per NewsPhoto, for a ViewPager. Each page is
 * inflated, added to the container and wired to the caller's tap, dismiss and dismiss-progress
 * callbacks. The Picasso instance arrives asynchronously, so each image load waits for it before
 * running. Caption opacity follows the caller's captionVisibility answer, read when a page is
 * created and again on every dismiss-progress step.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.PicassoProvider
import io.reactivex.Single

/**
 * Only photos flagged canScale get a scaled URL, fitted to a square of the largest display
 * dimension at the rounded-up density. Other photos keep their original URL.
 */
fun imageUrlForPhotoGallery(context: Context, photo: NewsPhoto): String {
    return if (photo.canScale) ScaledImageUrlProvider.scaledImageUrl(
        photo.url,
        Helpers.getSquaredMaxDisplayResolutionDP(context),
        Helpers.getDisplayDpiScaleCeiled(context),
        ScaledImageUrlProvider.ScaledImageMode.FIT
    ) else photo.url
}

class PhotoGalleryPageAdapter(
    private val context: Context,
    private val photoGallery: ArrayList<NewsPhoto>,
    private val tapListener: () -> Unit,
    private val captionVisibility: () -> Int,
    private val dismissListener: () -> Unit,
    private val dismissProgressListener: (Float) -> Unit
) : PagerAdapter() {

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Each loadImage subscribes to this Single, so the load only starts once the provider has
     * produced its gallery Picasso.
     */
    private val picasso: Single<Picasso> = Provider.picasso.single.map { p: PicassoProvider -> p.photoGalleryPicasso }
    private fun loadImage(view: ImageView, photo: NewsPhoto) {
        val url = imageUrlForPhotoGallery(context, photo)
        picasso.success {
            // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, halving bitmap memory
            // for large photos.
            it.load(url).config(Bitmap.Config.RGB_565).into(view)
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The object is the page view returned by instantiateItem, so the cast holds and removing
        // it undoes the addView there.
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return photoGallery.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)

        // PagerAdapter expects instantiateItem itself to attach the page, so the view is added
        // here rather than by the pager.
        container.addView(item)

        val photoImageView: ZoomImageView = item.requireViewById(R.id.m_gallery_photo)
        val captionContainer: FrameLayout = item.requireViewById(R.id.m_gallery_photo_caption_container)
        val captionTextView: TextView = item.requireViewById(R.id.m_gallery_photo_caption)

        captionContainer.alpha = if (captionVisibility.invoke() == View.VISIBLE) 1f else 0f

        val photo = photoGallery[position]
        photoImageView.setOnClickListener { tapListener.invoke() }
        photoImageView.setSwipeToDismissEnabled(true)
        photoImageView.setOnDismiss { dismissListener.invoke() }
        // During swipe-to-dismiss a visible caption fades in step with progress, so progress 0.25
        // gives alpha 0.75. A hidden caption stays at 0.
        photoImageView.setDismissProgressListener { progress ->
            if (captionVisibility() == View.VISIBLE) {
                captionContainer.alpha = 1 - progress
            }
            // Progress is forwarded whether or not the caption is visible.
            dismissProgressListener.invoke(progress)
        }
        loadImage(photoImageView, photo)
        captionTextView.text = photo.caption

        return item
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view.equals(obj)
    }
}
