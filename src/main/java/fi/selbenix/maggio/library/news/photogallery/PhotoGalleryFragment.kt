/*
 * Full-screen photo gallery that pages through photos held in its arguments, shows an "n/total"
 * counter, toggles its decorations on tap and supports drag-to-dismiss with a fading background.
 * newInstance packs the photos, the clamped start index, the article id and the analytics
 * attributes (as a JSON string) into the arguments. onCreate reads them back and sends the open
 * and first-view events only on a fresh creation. Each page change updates the counter, resets
 * zoom and reports a photo view if the user scrolled. A back-stack listener sends the close event
 * once the fragment leaves the fragment manager. The host activity gets full orientation support
 * on attach and the default restored on close.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticleFeedArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.util.LocaleContext
import java.util.HashMap
import kotlin.math.max

@SuppressLint("SetTextI18n")
internal class PhotoGalleryFragment : Fragment() {

    companion object {

        const val GALLERY_KEY = "GALLERY_KEY"
        const val START_INDEX_KEY = "START_INDEX_KEY"
        const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
        /**
         * The attributes map travels as a JSON string stored with putSerializable.
         * articleAttributes reads it back with getSerializable and parses it with Jackson.
         */
        const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"

        fun newInstance(
            gallery: ArrayList<NewsPhoto>,
            startIndex: Int,
            containerArticle: NewsArticleFeedArticle,
            section: String,
            navigationSource: String
        ): PhotoGalleryFragment {
            val fragment = PhotoGalleryFragment()
            val bundle = Bundle()

            bundle.putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
            // A negative start index is clamped to 0. An index past the end is kept, so
            // initialPhoto then returns null and the open and first-view events are skipped.
            bundle.putInt(START_INDEX_KEY, max(0, startIndex))
            bundle.putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())

            // The container article's analytics parameters are copied into a mutable map.
            // "Section" is added, replacing any value already under that key.
            val map = analyticsParametersFromArticleFeedArticle(containerArticle).toMutableMap()
            map["Section"] = section

            bundle.putSerializable(CONTAINER_ARTICLE_ATTRIBUTES, Gson().toJson(map))
            bundle.putString(NAVIGATION_SOURCE, navigationSource)

            fragment.arguments = bundle
            return fragment
        }
    }

    private val localeContext: LocaleContext = Provider.static.localeContext
    private var orientationControl: OrientationControlActivity? = null
    private var startIndex: Int = 0
    /**
     * Holds the last selected page so onPageSelected can tell swipe direction. onCreate sets it to
     * startIndex before any page is selected.
     */
    private var previousIndex: Int = -1
    private var containerArticleId: String? = null
    private var navigationSource: String? = null
    /**
     * Stays null when arguments carry no photos, in which case onCreateView returns no view.
     */
    private var gallery: ArrayList<NewsPhoto>? = null

    //  Views
    private var decorationVisibility: Int = 0
    private var toolbar: Toolbar? = null
    private var titleTextView: TextView? = null
    private var viewPager: ViewPager? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)

        val activity = activity
        // Orientation handling only applies when the host activity is an
        // OrientationControlActivity. Otherwise orientationControl stays null and every later call
        // on it is skipped.
        if (activity is OrientationControlActivity) {
            orientationControl = activity
            activity.enableFullOrientationSupport()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Resetting zoom is delayed by 50 ms on the main looper so it runs after the configuration
        // change has been applied. resetZoom tolerates a missing view pager.
        Handler(Looper.getMainLooper()).postDelayed({
            resetZoom()
        }, 50)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gallery = arguments?.let {
            // API 33 and up use the typed getter. Older versions use the deprecated untyped one.
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelableArrayList(GALLERY_KEY, NewsPhoto::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelableArrayList<NewsPhoto>(GALLERY_KEY)
            }
        }
        // getInt already returns 0 for a missing key, so both fallbacks give 0.
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
        previousIndex = startIndex
        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""

        // A non-null saved state means the fragment is being recreated. Skipping the events here
        // stops a rotation from reporting a second open and view.
        if (savedInstanceState == null) {
            sendGalleryOpenEvent("tap")
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }

        // The close-event listener is registered on every onCreate, including after recreation.
        setupSendingGalleryCloseEvent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context ?: return null
        val gallery = gallery ?: return null

        val view = inflater.inflate(R.layout.m_photo_gallery, container, false)

        view.findViewById<Button>(R.id.m_photo_gallery_close_button)?.run {
            text = localeContext.getString(R.string.ui_close_button)
            setOnClickListener {
               close()
            }
        }

        titleTextView = view.findViewById(R.id.m_photo_gallery_count_indicator)
        // The counter is 1-based. Starting at index 2 of 5 photos shows "3/5".
        titleTextView?.text = "${startIndex + 1}/${gallery.size}"

        toolbar = view.findViewById(R.id.m_photo_gallery_toolbar)
        viewPager = view.findViewById(R.id.m_photo_gallery_view_pager)
        viewPager?.apply {
            // Keeps one neighbour page alive on each side. resetZoom and switchFullImageMode only
            // reach pages that currently exist as children.
            offscreenPageLimit = 1

            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Tracks the scroll state per listener so onPageSelected can tell user drags from
                // programmatic, idle selections.
                private var scrollState: Int = ViewPager.SCROLL_STATE_IDLE

                override fun onPageScrollStateChanged(state: Int) {
                    scrollState = state
                }

                override fun onPageSelected(position: Int) {
                    updateUI(position)

                    // Moving to a higher index counts as LEFT_SWIPE. For example, previousIndex 2
                    // and position 3 gives LEFT_SWIPE, while 3 to 2 gives RIGHT_SWIPE. An equal
                    // index falls into RIGHT_SWIPE.
                    val gesture: String = if (previousIndex < position) {
                        Gesture.LEFT_SWIPE.value
                    } else {
                        Gesture.RIGHT_SWIPE.value
                    }

                    previousIndex = position

                    // Selections made while idle (start page, restored page) are not reported.
                    if (scrollState != ViewPager.SCROLL_STATE_IDLE) {
                        sendGalleryPhotoViewEvent(gesture)
                    }
                }
            })

            // The adapter gets callbacks for a tap (toggle decorations), reading decoration
            // visibility, dismissing the gallery and reporting the drag-to-dismiss background
            // alpha.
            adapter = PhotoGalleryPageAdapter(
                context,
                gallery,
                {
                    switchFullImageMode()
                },
                {
                    decorationVisibility
                },
                {
                    //  Dismiss the gallery
                    try {
                        // A failing popBackStack is logged, not rethrown. Like close(), this path
                        // then restores the default orientation.
                        CompatUtils.getCompatFragmentManager(this@PhotoGalleryFragment)?.popBackStack()
                    } catch (t: Throwable) {
                        Log.warn(t)
                    }
                    orientationControl?.setDefaultOrientationSupport()
                },
                { backgroundAlpha ->
                    val alpha = max(0, (255 - (255f * backgroundAlpha).toInt()))
                    // backgroundAlpha 0.25 gives 255 - 63 = 192, so the color is 0xC0000000: black
                    // at that alpha. Values above 1 are clamped to 0 by max.
                    viewPager?.setBackgroundColor(alpha shl 24)

                    if (decorationVisibility == View.VISIBLE) {
                        // The toolbar only fades with the drag while decorations are shown.
                        // Otherwise it stays hidden at alpha 0.
                        toolbar?.alpha = 1f - backgroundAlpha
                    }
                }
            )
        }

        // Jumps to the start page without animation. The pager is idle at that point, so this
        // selection sends no view event.
        viewPager?.setCurrentItem(startIndex, false)

        return view
    }

    /**
     * Walks child indexes up to the photo count. getChildAt returns null past the live children,
     * which are skipped. Only photos zoomed beyond 1x are reset.
     */
    private fun resetZoom() {
        gallery?.let { images ->
            val imageCount = images.size

            (0 until imageCount).forEach { i ->
                viewPager?.run {
                    getChildAt(i)?.run {
                        val photo = findViewById<ZoomImageView>(R.id.m_gallery_photo)

                        if (photo != null && photo.getCurrentZoom() > 1f) {
                            photo.resetZoom()
                        }
                    }
                }
            }
        }
    }

    private fun updateUI(index: Int) {
        val images = gallery ?: return
        val numberOfImages = images.size

        titleTextView?.text = "${index +1}/$numberOfImages"
        resetZoom()
    }

    /**
     * Flips decorationVisibility between VISIBLE and GONE and animates the toolbar and captions to
     * the matching alpha over 250 ms. Only alpha is animated; the adapter reads the new value
     * through its getter callback.
     */
    private fun switchFullImageMode() {
        val numberOfImages = gallery?.size ?: 0

        val newAlpha: Float = if (decorationVisibility == View.VISIBLE) {
            0f
        } else {
            1f
        }

        decorationVisibility = if (decorationVisibility == View.VISIBLE) {
            View.GONE
        } else {
            View.VISIBLE
        }

        toolbar?.run {
            clearAnimation()
            animate()
                .setDuration(250)
                .alpha(newAlpha)
        }

        for (i in 0 until numberOfImages) {
            viewPager?.run {
                getChildAt(i)?.run {
                    // Each live page's caption container fades with the toolbar, so captions and
                    // toolbar appear and disappear together.
                    findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container).run {
                        clearAnimation()
                        animate()
                            .setDuration(250)
                            .alpha(newAlpha)
                    }
                }
            }
        }
    }

    private fun initialPhoto(): NewsPhoto? {
        // getOrNull yields null for an out-of-range start index instead of throwing.
        return gallery?.getOrNull(startIndex)
    }

    private fun currentPhoto(): NewsPhoto? {
        // Uses -1 when there is no pager, which the bounds check turns into null.
        val index = viewPager?.currentItem ?: -1
        val galleryLength = gallery?.size ?: 0

        return if (index >= 0 && index < galleryLength) gallery?.get(index) else null
    }

    /**
     * The JSON string is re-parsed on every call. A missing argument gives null, and malformed
     * JSON makes Jackson throw out of this method.
     */
    private fun articleAttributes(): Map<String, Any>? =
        arguments
            ?.let {
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES, String::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES) as? String
                }
            }
            ?.let {
                ObjectMapper()
                    .readValue(it, HashMap::class.java)
            }
            ?.let { it as? Map<String, Any> }

    private fun sendGalleryOpenEvent(gesture: String) {
        // A missing attribute map, photo or navigation source silently skips the event.
        val map = articleAttributes() ?: return
        val photo = initialPhoto() ?: return
        val source = navigationSource ?: return

        onGalleryOpen(
            source = source,
            gesture = gesture,
            articleAttributes = map,
            initialPhoto = photo
        )
    }

    //  region onFragmentDismissed

    private fun onFragmentDismissed(block: () -> Unit) {
        // Without an activity nothing is registered, so the close event is never sent. The
        // listener removes itself the first time the gallery is absent from fm.fragments, so block
        // runs at most once per registration.
        activity?.let {
            val fm = it.supportFragmentManager
            fm.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    //  The gallery is no longer part of the fragment manager
                    if (!fm.fragments.contains(this@PhotoGalleryFragment)) {
                        fm.removeOnBackStackChangedListener(this)
                        block()
                    }
                }
            })
        }
    }

    //  endregion

    //  region setupSendingGalleryCloseEvent

    private fun setupSendingGalleryCloseEvent() {
        onFragmentDismissed {
            sendGalleryCloseEvent()
        }
    }

    private fun sendGalleryCloseEvent() {
        val map = articleAttributes() ?: return
        // Reports the photo shown at dismissal, read from the pager's current item.
        val photo = currentPhoto() ?: return
        val source = navigationSource ?: return

        // The close gesture is always reported as "tap", whichever path dismissed the gallery.
        onGalleryClose(
            source = source,
            gesture = "tap",
            articleAttributes = map,
            initialPhoto = photo
        )
    }

    //  endregion

    private fun close() {
        // Dismisses through Provider.fragmentPresenter, unlike the adapter's dismiss callback,
        // which pops the fragment manager's back stack directly.
        Provider.fragmentPresenter.run {
            last {
               it?.popFragment()
            }
        }
        orientationControl?.setDefaultOrientationSupport()
    }

    //  region Gallery Photo View Event

    private fun sendGalleryPhotoViewEvent(gesture: String) {
        // Reports the pager's current page, which onPageSelected has just set.
        sendGalleryPhotoViewEvent(currentPhoto(), gesture)
    }

    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, gesture: String) {
        val photo = photo ?: return
        val map = articleAttributes() ?: return
        val source = navigationSource ?: return

        onGalleryPhotoView(
            source = source,
            gesture = gesture,
            articleAttributes = map,
            photo = photo
        )
    }

    //  endregion

}
