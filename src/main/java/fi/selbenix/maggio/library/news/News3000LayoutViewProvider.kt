/*
 * Turns the stored LayoutOutput into Android view hierarchies and resolves taps against that
 * layout. updateWithLayoutOutput replaces the output that itemRows reads. viewAt builds one
 * NewsItemView per row and item index, filling it recursively from pooled views through showItem
 * and showItems; releaseView returns those subviews to the pool. Images come from Picasso's memory
 * cache first, then the news disk cache, then the largest cached variant or a blur-hash
 * placeholder while Picasso loads the URL. didSelectItem checks for a clickable text span under
 * the tap, then walks the positioned-item tree for tap targets.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.Assertions
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.IgnoreTap
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.TapAction
import fi.selbenix.maggio.library.n3k.ViewInfoKt
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.util.BlurHashDecoder
import fi.selbenix.maggio.library.util.PicassoProvider
import fi.selbenix.maggio.library.util.SkipScale
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URL
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * When stickyOnly is true, every index-based and tap method sees a single row that holds only the
 * layout's sticky item; otherwise it sees all positioned rows.
 */
internal class News3000LayoutViewProvider(
    context: Context,
    private val imageURLMaker: News3000ImageURLMaker,
    private val feedStylingController: FeedStylingController,
    private val articleTapHandler: (NewsArticle) -> Boolean,
    private val urlTapHandler: (String) -> SelectionItemAction,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
    private val stickyOnly: Boolean = false,
    private val scope: CoroutineScope,
) {

    /**
     * Nullable so that dispose can drop it. makeView, makeBannerAdView and URL opening use it with
     * !!, so they must not run after dispose. The banner height listener returns early on null
     * instead.
     */
    private var context: Context? = context
    /**
     * Store that is flipped when a SavedArticles.Toggle tap target is hit.
     */
    private val savedArticles: SavedArticles = feedStylingController.driverFactory.savedArticles
    /**
     * Screen density scale, rounded up. It is passed both to the image URL maker and to the
     * skipscale placeholder geometry, so that requested images and blur crops match the pixel
     * density.
     */
    private val screenScale = Helpers.getDisplayDpiScaleCeiled(context)
    /**
     * Source of the label wrappers, image views, gradient views, style views and video views used
     * by showItems; releaseView hands them back.
     */
    private val viewPool = News3000ViewPool(context)
    private val picasso = Provider.picasso.single.map(PicassoProvider::picasso)
    /**
     * Picasso's memory LruCache, read directly by loadImageFromCache before any disk or network
     * lookup.
     */
    private val picassoLruCache = Provider.picasso.single.map(PicassoProvider::cache)
    private val newsCache = Provider.newsCache.single
    /**
     * Two disk-cache lookups: one for the exact URL, and one for the largest stored variant whose
     * URL matches when query parameters are ignored. Both go through newsCacheImage, so each emits
     * an Optional bitmap on the UI scheduler, empty on any miss.
     */
    private val localAsyncImageProvider = LocalAsyncImageProvider(
        { regularImageURL: URL -> newsCacheImage(newsCache) { cache -> cache.existingImage(regularImageURL) } },
        { skipscaleImageURL: URL ->
            newsCacheImage(newsCache) { cache -> cache.largestImageIgnoringQueryParameters(skipscaleImageURL) }
        },
    )
    /**
     * Empty until updateWithLayoutOutput runs. With no positioned items and no sticky item,
     * itemRows yields no rows, so viewAt fails its assertion and every tap returns NOT_HANDLED.
     */
    private var layoutOutput = LayoutOutput(emptySet(), null, emptyList(), null)

    /**
     * Searches the items in row order and returns the frame of the first match. The result is in
     * the same coordinate space as the top-level item frames.
     */
    private fun findPositionedItemFrame(anchor: String, rows: List<List<ListPositionedItem>>) =
        rows.flatten().firstNotNullOfOrNull { findPositionedItemFrame(anchor, it.positionedItem) }

    /**
     * Only Styling items are searched, and recursion stops at any child that is not Styling. A
     * match found in a child gets this item's origin added at each level. For example, a child at
     * (10,20) inside an item at (0,300) yields (10,320), with width and height unchanged.
     */
    private fun findPositionedItemFrame(anchor: String, item: PositionedItem): LayoutRect? {
        val styling = item.displayItem as? DisplayItem.Styling ?: return null
        // A tap target "#top" matches a Styling item whose anchor is "top".
        if ("#${styling.anchor}" == anchor) {
            return item.frame
        }
        return item.children
            .firstNotNullOfOrNull { findPositionedItemFrame(anchor, it) }
            ?.let { pos ->
                LayoutRect(
                    item.frame.origin.x + pos.origin.x,
                    pos.origin.y + item.frame.origin.y,
                    pos.width,
                    pos.height,
                )
            }
    }

    /**
     * For each CustomClickableSpan, builds one rectangle per text line the span covers, maps it
     * into root coordinates, then converts it to points shifted by the scroll offset. It keeps the
     * rectangle whose centre lies nearest the tap and accepts that span only if the tap falls
     * inside the rectangle grown by 20% on every side. Callers check that the text is a
     * SpannedString before calling.
     */
    private fun customClickableSpanInLocation(
        location: LayoutPoint,
        root: ViewGroup,
        scrollView: NestedScrollView,
        textView: TextView,
    ): CustomClickableSpan? {
        // The cast throws ClassCastException for any other text type, which is why both callers
        // check the text type first.
        val spannedString = textView.text as SpannedString
        return spannedString.getSpans(0, textView.text.length, CustomClickableSpan::class.java)
            .flatMap { span ->
                val spanStart = spannedString.getSpanStart(span)
                val spanEnd = spannedString.getSpanEnd(span)
                val bounds = Rect()
                val layout = textView.layout
                // Horizontal pixel offsets of the span's first and last character, measured inside
                // the text layout.
                val spanLeft = layout.getPrimaryHorizontal(spanStart).toDouble()
                val spanRight = layout.getPrimaryHorizontal(spanEnd).toDouble()
                val spanStartLine = layout.getLineForOffset(spanStart)
                val spanEndLine = layout.getLineForOffset(spanEnd)
                if (spanStartLine <= spanEndLine) {
                    (spanStartLine..spanEndLine).mapNotNull { line ->
                        layout.getLineBounds(line, bounds)
                        val textLeft = textView.left + textView.paddingLeft

                        // Only the first line starts at the span's start offset; continuation
                        // lines start at the text's left edge.
                        if (line == spanStartLine) {
                            bounds.left += (textLeft + spanLeft).toInt()
                        } else {
                            bounds.left += textLeft
                        }

                        // Right edge by case. On a single line, width is spanRight minus spanLeft;
                        // for example, a span from 40 to 120 with textLeft 16 gives left 56 and
                        // right 136. Middle lines run to the right edge minus padding. The last
                        // line of a multi-line span ends spanRight past the adjusted left edge.
                        if (spanStartLine == spanEndLine) {
                            bounds.right = (bounds.left + spanRight - spanLeft).toInt()
                        } else if (line != spanEndLine) {
                            bounds.right = textView.right - textView.paddingRight
                        } else {
                            bounds.right = (bounds.left + spanRight).toInt()
                        }

                        // Moves bounds from textView's coordinate space into root's, so nested
                        // views are handled.
                        root.offsetDescendantRectToMyCoords(textView, bounds)

                        // Adding the scroll view's vertical offset puts the frame in the same
                        // scrolled point space as location, matching viewContains.
                        val frame = LayoutRect(
                            x = bounds.left.pxToPoints(),
                            y = bounds.top.pxToPoints(),
                            width = bounds.width().pxToPoints(),
                            height = bounds.height().pxToPoints(),
                        )
                            .moving(
                                dx = 0.0,
                                dy = scrollView.scrollY.pxToPoints(),
                            )

                        Pair(frame, span)
                    }
                } else {
                    emptyList()
                }
            }
            .minByOrNull {
                val center = Point(it.first.midX.toInt(), it.first.midY.toInt())
                sqrt((center.y - location.y).pow(2) + (center.x - location.x).pow(2))
            }
            ?.let {
                val (frame, span) = it

                // Accept taps slightly outside the span's own bounds
                if (LayoutRect(
                        x = frame.x - (frame.width * 0.2),
                        y = frame.y - (frame.height * 0.2),
                        width = frame.width + (frame.width * 0.4),
                        height = frame.height + (frame.height * 0.4),
                    )
                        .contains(location)
                ) {
                    span
                } else {
                    null
                }
            }
    }

    /**
     * Recursive hit test in which child frames are relative to their parent. Each level therefore
     * shifts its frame by the accumulated parent origin: a child at (10,5) under an item at
     * (0,100) is tested at (10,105). Returns a matching descendant that has tap targets if one
     * exists, otherwise this item if it has targets, otherwise null.
     */
    private fun drillToTapTarget(
        item: PositionedItem,
        loc: LayoutPoint,
        parentFrame: LayoutRect,
        id: Int = 0,
    ): DisplayItem? {
        val offsetLocation = item.frame.moving(parentFrame.origin.x, parentFrame.origin.y)
        val contains = offsetLocation.contains(loc)
        if (!contains) {
            return null
        }

        val subItems = item.children
            .mapNotNull { drillToTapTarget(it, loc, offsetLocation, id + 1) }

        // Among matching children, the last one with targets wins. That matches drawing order,
        // since showItems adds later children on top.
        val subItem = subItems.lastOrNull { it.tapTargets.isNotEmpty() }
        if (subItem != null) {
            return subItem
        }
        if (item.displayItem.tapTargets.isNotEmpty()) {
            return item.displayItem
        }
        return null
    }

    /**
     * Depth-first search of the view tree for a TextView with SpannedString text that contains the
     * tap and has an accepted span there. A matching TextView is returned before its children are
     * checked; other leaf views yield null.
     */
    private fun drillToTapTargetLabel(view: View, loc: LayoutPoint, root: ViewGroup, scrollView: NestedScrollView): View? {
        if (view is TextView && view.text is SpannedString) {
            val containsLoc = viewContains(view, root, scrollView, loc)
            if (containsLoc) {
                val info = customClickableSpanInLocation(loc, root, scrollView, view)
                if (info != null) {
                    return view
                }
            }
        }
        if (view !is ViewGroup) {
            return null
        }

        // children is a lazy sequence, so the search stops at the first child subtree that returns
        // a hit.
        val subViews = view.children.mapNotNull { drillToTapTargetLabel(it, loc, root, scrollView) }
        return subViews.firstOrNull()
    }

    /**
     * Shared row source for viewAt, scrollableBackground, shouldEnableScrolling, itemFrames and
     * tap handling, so all of them honour stickyOnly.
     */
    private fun itemRows(): List<List<ListPositionedItem>> {
        return if (stickyOnly) {
            layoutOutput.stickyItem?.let { listOf(listOf(it)) } ?: emptyList()
        } else {
            layoutOutput.positionedItems
        }
    }

    /**
     * Draws the styling background through showItem, then reparents the provider's banner view
     * into the container, offset down by the styling's top padding. Height changes from the banner
     * are reported to feedStylingController, so the list can relayout that index.
     */
    private fun makeBannerAdView(index: NewsListIndex, listPositionedItem: ListPositionedItem.BannerAd): NewsItemView {
        val bannerAd = listPositionedItem.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        val view = NewsItemView(context!!)
        showItem(listPositionedItem.positionedItem, view)

        // Null when there is no provider or no banner view is returned; the container then shows
        // only its styling.
        val bannerView = bannerAdViewProvider?.bannerViewForBanner(bannerAd)
        if (bannerView != null) {
            // A view can have only one parent, and addView throws if the banner is still attached
            // elsewhere, so it is detached first.
            val parent = bannerView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(bannerView)
            }

            val styling = listPositionedItem.positionedItem.displayItem as? DisplayItem.Styling
            val styleInsets = styling?.padding

            // Converts the pixel height to dp and adds the vertical padding only when the ad is
            // taller than 1 px. For example, 150 px at density 2 with 16 of padding gives 75 + 16
            // = 91. A height of 0 or 1 px collapses the item to the ad height, without padding.
            bannerView.setHeightChangeListener { newHeightPx: Int ->
                (context ?: return@setHeightChangeListener).let { context ->
                    val adVerticalPadding = if (newHeightPx > 1 && styleInsets != null) {
                        styleInsets.height
                    } else {
                        0.0
                    }
                    val adContentHeight = Helpers.convertPixelsToDp(context, newHeightPx.toFloat())
                    this.feedStylingController.changeItemHeight(index, adContentHeight + adVerticalPadding)
                }
            }

            val adTopOffset = styleInsets?.top ?: 0.0
            view.addView(bannerView)
            bannerView.setOrigin(LayoutRect.point(0.0, adTopOffset))
        }
        return view
    }

    /**
     * Each regular item gets a fresh container. Clipping is off so that children, including
     * elevation shadows, may draw past the frame.
     */
    private fun makeView(listPositionedItem: ListPositionedItem): NewsItemView {
        val view = NewsItemView(context!!).apply {
            clipChildren = false
            clipToOutline = false
            clipToPadding = false
        }
        showItem(listPositionedItem.positionedItem, view)
        return view
    }

    /**
     * Top-level items must be Styling; any other display item type throws. The container takes the
     * item's list frame, while the pooled inner view keeps the same size at origin zero, so child
     * frames are laid out relative to the styling item.
     */
    private fun showItem(positionedItem: PositionedItem, parentView: NewsItemView) {
        val colorMode = ViewInfoKt.colorMode(context)

        when (val displayItem = positionedItem.displayItem) {
            is DisplayItem.Text,
            is DisplayItem.Image,
            is DisplayItem.Rectangle,
            is DisplayItem.Spacer,
            is DisplayItem.Video,
            -> throw IllegalStateException("Unexpected top-level display item in $positionedItem")
            is DisplayItem.Styling -> {
                val view = viewPool.dequeueView().apply {
                    clipChildren = false
                    clipToOutline = false
                    clipToPadding = false
                }
                parentView.addView(view)
                parentView.setFrame(positionedItem.frame)
                view.setFrame(positionedItem.frame)
                view.setOrigin(LayoutPoint.zero)
                view.setBackgroundColor(displayItem.backgroundColor.color(colorMode))
                // The inner view is both the container and the reference view for the whole
                // subtree.
                showItems(positionedItem.children, view, view, colorMode )
            }
        }
    }

    /**
     * Each positioned item becomes a pooled view added to containerView, with its frame relative
     * to that container. Styling items recurse with their own view as the new container, and
     * referenceView is passed down unchanged. Spacers add nothing.
     */
    @SuppressLint("WrongConstant")
    private fun showItems(
        positionedItems: List<PositionedItem>,
        containerView: FrameLayout,
        referenceView: FrameLayout,
        colorMode: ColorMode,
    ) {
        for (positionedItem in positionedItems) {
            when (val displayItem = positionedItem.displayItem) {
                is DisplayItem.Text -> {
                    // The wrapper takes the item frame, and its inner label sits at the wrapper's
                    // origin with the item size inset by the text padding.
                    val view = viewPool.dequeueLabelWrapper().apply {
                        clipChildren = false
                        clipToOutline = false
                        clipToPadding = false
                    }
                    containerView.addView(view)
                    view.setFrame(positionedItem.frame)

                    val frame = LayoutRect(
                        0.0,
                        0.0,
                        positionedItem.frame.width,
                        positionedItem.frame.height,
                    )

                    view.label.run {
                        // The first argument is added spacing and the second is the line height
                        // multiplier.
                        setLineSpacing(
                            displayItem.lineSpacing.toFloat(),
                            displayItem.lineHeightMultiplier.toFloat(),
                        )
                        letterSpacing = displayItem.letterSpacing.toFloat()
                        includeFontPadding = true
                        maxLines = Int.MAX_VALUE
                        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
                        textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                        breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
                        justificationMode = Layout.JUSTIFICATION_MODE_NONE
                        // Fallback line spacing exists only from API 28, so older devices skip it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            isFallbackLineSpacing = true
                        }
                        text = displayItem.spannableString
                        setFrame(frame.inset(displayItem.padding))
                    }

                    view.setFrame(positionedItem.frame)
                    view.setBackgroundColor(displayItem.backgroundColor.color(colorMode))
                }
                is DisplayItem.Image -> {
                    // Pooled image views can still hold an old drawable or a cancelled token; both
                    // cases are only logged.
                    val imageView = viewPool.dequeueImageView()

                    val content = displayItem.content
                    val fillMode = displayItem.mode

                    val cancelToken = imageView.cancelToken
                    if (imageView.imageView.drawable != null) {
                        Log.debug("Image in image view is not null")
                    }
                    if (cancelToken.isCancelled) {
                        Log.debug("Image loading has been cancelled for this image")
                    }

                    containerView.addView(imageView)
                    imageView.setFrame(positionedItem.frame)

                    imageView.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))
                    imageView.elevation = 0F
                    when (displayItem.mode) {
                        ImageNode.Mode.FIT -> {
                            imageView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                        ImageNode.Mode.FILL -> {
                            imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                    }

                    when (displayItem.imageCrop) {
                        ImageNode.Crop.NONE -> {
                            imageView.radius = 0F
                        }
                        ImageNode.Crop.CIRCLE -> {
                            // Half the frame width in pixels, so a square frame becomes a circle.
                            val radius = (positionedItem.frame.width.dpToPixels() / 2.0).toFloat()
                            imageView.radius = radius
                        }
                    }

                    // When the token is cancelled, any Picasso request that targets this image
                    // view is cancelled too.
                    cancelToken.whenCancelled {
                        picasso.subscribeBy(onSuccess = { picasso -> cancelPicassoRequest(imageView, picasso) })
                    }

                    when (content) {
                        is DisplayItem.Image.ImageContent.URL -> {
                            // A null URL means no request is made, and the view shows only its
                            // background colour.
                            val url = imageURLMaker.layoutUrl(displayItem, screenScale, displayItem.mode.scaledImageMode)
                            if (url != null) {
                                // Entry to the image pipeline: memory cache, then disk cache, then
                                // network.
                                picassoLruCache.subscribeBy(
                                    onSuccess = { lruCache ->
                                        loadImageFromCache(
                                            url,
                                            imageView,
                                            this@News3000LayoutViewProvider,
                                            cancelToken,
                                            displayItem.metadata,
                                            fillMode,
                                            displayItem.size,
                                            lruCache
                                        )
                                    },
                                )
                            }
                        }
                        is DisplayItem.Image.ImageContent.Image -> {
                            // Drawable content is shown directly, with no loading or cancellation
                            // path.
                            imageView.imageView.setImageDrawable(content.image)
                        }
                    }
                }
                is DisplayItem.Rectangle -> {
                    // The view type depends on the background kind: a gradient view for gradients,
                    // a plain pooled view for solid colours.
                    val view = when (val background = displayItem.background) {
                        is DisplayItem.Rectangle.Background.Gradient -> {
                            viewPool.dequeueGradientView().apply {
                                this.setGradient(
                                    startPoint = background.gradient.startPoint,
                                    endPoint = background.gradient.endPoint,
                                    type = background.gradient.type,
                                    colors = background.gradient.colors,
                                    locations = background.gradient.locations,
                                    colorMode = colorMode,
                                )
                            }
                        }
                        is DisplayItem.Rectangle.Background.Color -> {
                            viewPool.dequeueView().apply {
                                this.setBackgroundColor(background.color.color(colorMode))
                            }
                        }
                    }

                    containerView.addView(view)
                    view.setFrame(positionedItem.frame)
                }
                is DisplayItem.Styling -> {
                    // Clipping for style views is set explicitly below instead of at dequeue.
                    val view = viewPool.dequeueStyleView()
                    view.setFrame(positionedItem.frame)
                    view.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))
                    // A border is applied only when both its colour and its width are present.
                    if (displayItem.borderColor != null && displayItem.borderWidth != null) {
                        view.borderColor = displayItem.borderColor.color(colorMode)
                        view.borderWidth = displayItem.borderWidth.toDouble().toFloat().dpToPixels()
                    }

                    // A nearly zero radius is treated as square. Rounded cards clip their
                    // children, so nested images follow the corners; square cards leave clipping
                    // off.
                    if (!displayItem.cornerRadius.isAlmostZero()) {
                        view.radius = displayItem.cornerRadius.dpToPixels().toFloat()
                        view.clipChildren = true
                        view.clipToOutline = true
                        view.clipToPadding = true
                    } else {
                        view.radius = 0F
                        view.clipChildren = false
                        view.clipToOutline = false
                        view.clipToPadding = false
                    }

                    val shadow = displayItem.shadow
                    if (shadow != null) {
                        // Only the shadow radius is used, as the elevation in pixels.
                        val elevation = shadow.radius.dpToPixels().toFloat()
                        view.elevation = elevation
                    } else {
                        view.elevation = 0f
                    }

                    containerView.addView(view)
                    // Children are placed inside this style view, so their frames are relative to
                    // it.
                    showItems(positionedItem.children, view, referenceView, colorMode)
                }
                is DisplayItem.Spacer -> {
                    // ignore
                }
                is DisplayItem.Video -> {
                    val url = viewPool.dequeueVideoView()
                    url.setFrame(positionedItem.frame)
                    containerView.addView(url)
                    // URL content is loaded with its loop flag and fallback images.
                    when (displayItem.content) {
                        is DisplayItem.Video.VideoContent.URL -> {
                            url.loadVideo(
                                url = displayItem.content.url,
                                loop = displayItem.loop,
                                fallbackImages = displayItem.fallbackImages,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the memory cache under the URL followed by a newline, then under the bare URL. A hit
     * is shown synchronously. On a miss, it looks up the exact URL in the disk cache and passes
     * the possibly-null result to showImage.
     */
    private fun loadImageFromCache(
        url: URL,
        imageView: NewsImageView,
        provider: News3000LayoutViewProvider,
        cancelToken: CancelToken,
        metadata: ArticleImageMetadata?,
        fillMode: ImageNode.Mode,
        displaySize: Size,
        lruCache: LruCache,
    ) {
        val lruCachedImage = lruCache.get("$url\n") ?: lruCache.get("$url")
        if (lruCachedImage != null) {
            imageView.imageView.setImageBitmap(lruCachedImage)
        } else {
            provider.localAsyncImageProvider.existingImage(url).subscribeBy(
                onSuccess = { (bitmap) ->
                    showImage(
                        bitmap = bitmap,
                        fillMode = fillMode,
                        displaySize = displaySize,
                        metadata = metadata,
                        cancelToken = cancelToken,
                        provider = provider,
                        imageView = imageView,
                        url = url,
                    )
                },
            )
        }
    }

    /**
     * Last step of the pipeline. It does nothing if the token is already cancelled. RGB_565 stores
     * no alpha and uses half the memory of ARGB_8888. The request is tagged with the token and
     * shown without a fade, and a failure is logged only while the token is not cancelled.
     */
    private fun loadImageFromPicasso(
        cancelToken: CancelToken,
        url: URL,
        imageView: NewsImageView,
        picasso: Picasso,
    ) {
        if (cancelToken.isCancelled) {
            return
        }
        picasso
            .load(url.toString())
            .config(Bitmap.Config.RGB_565)
            .priority(Picasso.Priority.HIGH)
            .tag(cancelToken)
            .noFade()
            .into(imageView.imageView, object : Callback {
                override fun onSuccess() {
                }

                override fun onError(e: Exception) {
                    if (!cancelToken.isCancelled) {
                        Log.error("Image loading failed")
                    }
                }
            })
    }

    /**
     * Shows an exact cached bitmap when one exists and the token is live. Otherwise, unless
     * cancelled, it starts two independent requests into the same view: the largest cached variant
     * (or a blur placeholder) as an interim image, and the Picasso network load.
     */
    private fun showImage(
        bitmap: Bitmap?,
        fillMode: ImageNode.Mode,
        displaySize: Size,
        metadata: ArticleImageMetadata?,
        cancelToken: CancelToken,
        provider: News3000LayoutViewProvider,
        imageView: NewsImageView,
        url: URL,
    ) {
        if (bitmap != null && !cancelToken.isCancelled) {
            imageView.imageView.setImageBitmap(bitmap)
        } else if (!cancelToken.isCancelled) {
            provider.localAsyncImageProvider.largestImageIgnoringQueryParameters(url).subscribeBy(
                onSuccess = { (largestImage) ->
                    showLargestImage(
                        cancelToken,
                        imageView,
                        metadata,
                        fillMode,
                        displaySize,
                        provider,
                        largestImage,
                    )
                },
            )
            provider.picasso.subscribeBy(
                onSuccess = { picasso -> loadImageFromPicasso(cancelToken, url, imageView, picasso) },
            )
        }
    }

    // Shows the largest locally available image, or a blur hash placeholder if there is none
    private fun showLargestImage(
        cancelToken: CancelToken,
        imageView: NewsImageView,
        metadata: ArticleImageMetadata?,
        fillMode: ImageNode.Mode,
        displaySize: Size,
        provider: News3000LayoutViewProvider,
        bitmap: Bitmap?,
    ) {
        // The early return keeps a cancelled request from writing into the view.
        if (cancelToken.isCancelled) {
            return
        }
        if (bitmap != null) {
            imageView.imageView.setImageBitmap(bitmap)
            // When the variant's aspect ratio differs from the view's, the view switches to
            // CENTER_CROP so the image fills the frame. This overrides FIT mode; for example, a
            // 1600x900 variant in a 300x300 view is cropped.
            if (!(bitmap.width.toDouble() / bitmap.height).almostEquals(
                    imageView.imageView.width.toDouble() / imageView.imageView.height,
                )
            ) {
                imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        } else if (metadata != null) {
            // A small placeholder size derived from the original image size and a 32x32 target.
            val blurSize = metadata.size.toIntSize().aspectFill(IntSize(32, 32))
            // Maps the layout fill mode onto skipscale's mode, so the placeholder is cropped the
            // way the final image would be.
            val skipScaleMode = when (fillMode) {
                ImageNode.Mode.FIT -> SkipScale.Mode.FIT
                ImageNode.Mode.FILL -> SkipScale.Mode.CROP
            }
            // Computes the final image's crop geometry around the metadata's centre point, then
            // swaps in the blur size so the decoder reproduces that crop at low resolution.
            val dimensions = SkipScale.skipscale(
                metadata.size.width,
                metadata.size.height,
                displaySize.width.toInt(),
                displaySize.height.toInt(),
                provider.screenScale,
                skipScaleMode,
                metadata.center.x,
                metadata.center.y,
            ).replacingSize(blurSize.width, blurSize.height)
            // A null result from the decoder leaves the view unchanged.
            val blurImage = BlurHashDecoder.decodeScaling(
                metadata.blurHash,
                blurSize.width,
                blurSize.height,
                scaleDimensions = dimensions,
            )
            if (blurImage != null && !cancelToken.isCancelled) {
                imageView.imageView.setImageBitmap(blurImage)
            }
        }
    }

    private fun cancelPicassoRequest(
        imageView: NewsImageView,
        picasso: Picasso,
    ) {
        picasso.cancelRequest(imageView.imageView)
    }

    /**
     * Maps the view's drawing rectangle into root coordinates, converts it to points and shifts it
     * by the vertical scroll. The result is compared with loc in the same space as
     * customClickableSpanInLocation.
     */
    private fun viewContains(
        view: View,
        root: ViewGroup,
        scrollView: NestedScrollView,
        loc: LayoutPoint,
    ): Boolean {
        val bounds = Rect()
        view.getDrawingRect(bounds)
        root.offsetDescendantRectToMyCoords(view, bounds)

        val frame = LayoutRect(
            x = bounds.left.pxToPoints(),
            y = bounds.top.pxToPoints(),
            width = bounds.width().pxToPoints(),
            height = bounds.height().pxToPoints(),
        )
            .moving(
                dx = 0.0,
                dy = scrollView.scrollY.pxToPoints(),
            )

        return frame.contains(loc)
    }

    /**
     * Expects a point in scrolled content coordinates, in points. A clickable text span under the
     * point takes priority. Otherwise the first top-level item whose frame contains the point is
     * drilled to its deepest tap target, and each of that target's tap targets is processed in
     * order.
     */
    fun didSelectItem(
        point: LayoutPoint,
        newsViewController: News3000ListController,
    ): SelectionItemAction {
        Assertions.assertMainThread()

        // view must be attached, because of the !!. If the scroll view is not found, span
        // detection is skipped and only tap targets are checked.
        val scrollView: NestedScrollView? = newsViewController.view!!.findViewById(R.id.m_n3k_content_scroll_view)
        val root = newsViewController.view as? ViewGroup
        if (scrollView != null && root != null) {
            val tappedView = drillToTapTargetLabel(
                newsViewController.view!!,
                point,
                root,
                scrollView,
            )

            if (tappedView != null && tappedView is TextView && tappedView.text is SpannedString) {
                val info = customClickableSpanInLocation(point, root, scrollView, tappedView)
                if (info != null) {
                    Log.info("found url, yay! ${info.url}")

                    // The URL handler gets the first chance; if it returns NOT_HANDLED, the URL is
                    // opened externally and reported as PRESENTED.
                    val r = urlTapHandler(info.url)
                    if (r != SelectionItemAction.NOT_HANDLED) {
                        return r
                    }

                    CommonIntentLauncher.openUrl(info.url, context!!)
                    return SelectionItemAction.PRESENTED
                }
            }
        }

        // Top-level frames are tested as they are, which is why drilling starts from a zero parent
        // origin.
        val found = itemRows()
            .flatten()
            .firstOrNull { it.positionedItem.frame.contains(point) }
            ?: return SelectionItemAction.NOT_HANDLED
        val positionedItemRes = drillToTapTarget(
            item = found.positionedItem,
            loc = point,
            parentFrame = LayoutRect.zero,
        ) ?: return SelectionItemAction.NOT_HANDLED

        // Later targets may overwrite the result. For example, ["#a", url] first scrolls, giving
        // NAVIGATION_HANDLED, and then returns the URL handler's result.
        var didHandle = SelectionItemAction.NOT_HANDLED
        for (target in positionedItemRes.tapTargets) {
            // Compared by identity. IgnoreTap aborts with NOT_HANDLED, even if earlier targets
            // already ran.
            if (target === IgnoreTap) {
                return SelectionItemAction.NOT_HANDLED
            }
            if (target is String) {
                // if starts w/ # scroll
                val frame = findPositionedItemFrame(target, itemRows())
                if (frame != null) {
                    // The anchor frame is in points, so it is converted to pixels. The scroll
                    // moves by the difference from the current offset, which brings the item's
                    // top-left corner to the viewport origin.
                    val x = frame.x.dpToPixels().toInt()
                    val y = frame.y.dpToPixels().toInt()
                    scrollView?.smoothScrollBy(
                        x - scrollView.scrollX,
                        y - scrollView.scrollY,
                    )
                    // The navigation result never replaces a result set by an earlier target.
                    if (didHandle == SelectionItemAction.NOT_HANDLED) {
                        didHandle = SelectionItemAction.NAVIGATION_HANDLED
                    }
                    continue
                }
            }
            if (target is String) {
                didHandle = urlTapHandler(target)
                if (didHandle == SelectionItemAction.NOT_HANDLED) {
                    CommonIntentLauncher.openUrl(target, context!!)
                    didHandle = SelectionItemAction.PRESENTED
                }
            }
            if (target is SavedArticles.Toggle) {
                savedArticles.toggleSaved(target)
                didHandle = SelectionItemAction.INTERACTION_HANDLED
            }
            if (target is EvaluationNamespaceArticleWrapper) {
                // Only a true result changes the outcome; false keeps whatever earlier targets
                // produced.
                val isPresented = articleTapHandler(target.article)
                if (isPresented) {
                    didHandle = SelectionItemAction.PRESENTED
                }
            }
            if (target is TapAction) {
                target.closure.invoke()
                didHandle = SelectionItemAction.INTERACTION_HANDLED
            }
        }
        return didHandle
    }

    fun dispose() {
        // After this call, makeView, makeBannerAdView and URL opening must not run, because they
        // read context with !!.
        context = null
    }

    fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> {
        // Frames are returned in the same row and item shape as itemRows.
        return itemRows().map { row -> row.map { it.positionedItem.frame } }
    }

    /**
     * Returns each direct subview hierarchy to the pool, but not the container itself. The caller
     * must detach the view first; a view that is still attached is only logged.
     */
    fun releaseView(view: NewsItemView, newsViewController: News3000ListController) {
        if (view.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }
        for (subview in view.children.toList()) {
            viewPool.returnViewHierarchy(subview)
        }
    }

    fun scrollableBackground(index: NewsListIndex, newsViewController: News3000ListController): Int? {
        Assertions.assertMainThread()

        // An index outside the rows fails the assertion and returns null instead of throwing.
        val listEntry = itemRows().getOrNull(index.row)?.getOrNull(index.item)
        Assertions.assertTrue(listEntry != null)
        listEntry ?: return null

        val displayItem: DisplayItem? = listEntry.positionedItem.displayItem
        val colorMode = ViewInfoKt.colorMode(context)
        // Only a top-level Styling item can supply a scroll background colour.
        return if (displayItem is DisplayItem.Styling) displayItem.scrollBackground?.color(colorMode) else null
    }

    fun shouldEnableScrolling(sectionIdx: Int): Boolean {
        Assertions.assertMainThread()

        val items = itemRows().getOrNull(sectionIdx) ?: return false

        // True when any item in the row is Styling with rowScrollEnabled; a row index outside the
        // rows gives false.
        return items.map { (it.positionedItem.displayItem as? DisplayItem.Styling)?.rowScrollEnabled ?: false }.any { it }
    }

    fun updateWithLayoutOutput(layoutOutput: LayoutOutput) {
        // Existing views are not rebuilt here; later viewAt, frame and tap calls read the new
        // output.
        this.layoutOutput = layoutOutput
    }

    fun viewAt(index: NewsListIndex, newsViewController: News3000ListController): NewsItemView? {
        Assertions.assertMainThread()

        val listEntry = itemRows().getOrNull(index.row)?.getOrNull(index.item)
        Assertions.assertTrue(listEntry != null)
        // Banner ad entries get a banner container; every other entry gets a generic item view.
        return when (listEntry) {
            null -> null
            is ListPositionedItem.BannerAd -> {
                makeBannerAdView(index, listEntry)
            }
            else -> {
                makeView(listEntry)
            }
        }
    }

    fun viewDidAppear() {
    }

    fun viewDidDisappear() {
    }
}

/**
 * Resolves the cache, runs the suspend lookup on the Default dispatcher, decodes the bytes on the
 * CPU executor, and delivers on the UI scheduler. Any failure becomes an empty Optional, including
 * a missing cache, a missing asset, null data or a thrown error, so subscribers only ever see
 * success. Undecodable bytes also give an empty Optional, because decodeByteArray returns null for
 * them.
 */
fun newsCacheImage(
    newsCacheSingle: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (NewsCache) -> NewsCache.CachedAsset?,
): Single<Optional<Bitmap>> =
    newsCacheSingle
        .flatMap { newsCache ->
            coroutineSingle(
                CoroutineScope(Dispatchers.Default),
            ) {
                // With no cache, this yields an empty Optional, which the next step turns into an
                // exception that onErrorReturn then absorbs.
                Optional(newsCache.value?.let { newsCacheBlock(it) })
            }
        }
        .observeOn(Schedulers.from(ExecutorPool.cpuExecutor))
        .map {
            val data = it.value?.data
            if (it.value == null || data == null) {
                throw Exception("Not found in cache")
            }
            // Decoding runs on the CPU executor, away from the UI thread.
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }
        .map { Optional(it) }
        .observeOn(UiScheduler.scheduler)
        .onErrorReturn { Optional(null) }
