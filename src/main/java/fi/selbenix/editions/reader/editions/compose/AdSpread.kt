/*
 * Shows an ad spread in Compose by hosting a platform AdView, which the factory builds from either
 * a static or a dynamic ad description. Touch events that reach the composable go through a
 * listener that decides whether the parent may intercept them, and then pass to the hosted view.
 * After each layout pass, the view's horizontal extent is compared with the container width to
 * update a visibility state. A launched effect turns each change of that state into appear or
 * disappear calls on the view. Nothing is composed unless the transition is in the Pages state.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.ExperimentalComposeUiApi

import android.content.Context
import android.view.MotionEvent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsSpreadModel

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun AdSpread(
    adSpread: EditionsSpreadModel.Ad,
    adManager: AdManager = EditionsReader.getInstance().adManager,
    announceVisibility: Boolean = true,
    containerSize: IntSize,
    touchConnection: TouchConnection? = null,
    transition: LayoutTransition,
) {
    if (transition.state != LayoutTransition.State.Pages) {
        // The ad is only composed while the layout is in the Pages state
        return
    }

    // The factory sets this. Touch forwarding and visibility announcements read it, and do nothing
    // while it is still null.
    var adView: AdView? by remember { mutableStateOf<AdView?>(null) }

    // Starts as NotShown, so nothing is announced before layout has placed the view.
    var adVisibility by remember { mutableStateOf(Visibility.NotShown) }

    val context: Context = LocalContext.current

    val touchListener = InterceptListener(context, touchConnection)
    val requestDisallowInterceptTouchEvent = RequestDisallowInterceptTouchEvent()

    // Keyed on both objects, so the lambda uses the listener and disallow request from the current
    // composition.
    val pointerInteropFilter = remember(touchListener, requestDisallowInterceptTouchEvent) {
        fun(motionEvent: MotionEvent): Boolean {
            val shouldDisallowTouchIntercept = touchListener.shouldDisallowTouchIntercept(motionEvent)
            requestDisallowInterceptTouchEvent(shouldDisallowTouchIntercept)
            adView?.dispatchTouchEvent(motionEvent)
            // Returning true consumes every event, so the ad view receives the whole gesture
            // whatever the intercept decision was.
            return true
        }
    }

    val modifier = Modifier
        .fillMaxSize()
        // forwards touch events to the ad view and lets the listener decide whether
        // the parent may intercept them
        .pointerInteropFilter(
            requestDisallowInterceptTouchEvent, pointerInteropFilter)
        // checks if the ad view is visible and set its visibility to Visible or Invisible
        .onGloballyPositioned(
            remember(containerSize) {
                { coordinates: LayoutCoordinates ->
                    val positionInRoot = coordinates.localToRoot(Offset.Zero)
                    val left = positionInRoot.x
                    val right = left + coordinates.size.width
                    // Visible only when the view lies fully inside the container. With width 1080,
                    // left 0 and view width 1080, right is 1080, so the view is Visible. With left
                    // -200 it is only partly shown, and the state stays as it was.
                    if (left >= 0f && right <= containerSize.width) {
                        adVisibility = Visibility.Visible
                    } else if ((right < 0f || left > containerSize.width) &&
                        adVisibility == Visibility.Visible
                    ) {
                        adVisibility = Visibility.Invisible
                    }
                }
            }
        )

    AndroidView(
        factory = { ctx ->
            when (val ad = adSpread.ad) {
                is EditionsAd.Static -> {
                    AdView(ctx).apply {
                        // A static ad prefers the id lookup, and if the manager returns nothing
                        // the view stays unconfigured. The slot flight is used only when the id is
                        // null.
                        if (ad.adId != null) {
                            adManager.getAd(ad.adId, ad.containerPath)?.let {
                                configure(it, null)
                            }
                        } else if (ad.slotAdFlight != null) {
                            configure(ad.slotAdFlight, null)
                        }
                        // Publishes the view to state so the touch filter and effect can reach it.
                        adView = this
                    }
                }
                is EditionsAd.Dynamic -> {
                    AdView(ctx).apply {
                        configure(ad.slotAdFlight, null)
                        adView = this
                    }
                }
            }
        },
        modifier = modifier,
        onRelease = { it.dispose() },
    )

    if (announceVisibility) {
        // Restarts on every visibility change. NotShown triggers no call.
        LaunchedEffect(adVisibility) {
            when (adVisibility) {
                Visibility.Visible -> adView?.didAppear()
                Visibility.Invisible -> adView?.didDisappear()
                Visibility.NotShown -> {
                    /* nothing to announce yet */
                }
            }
        }
    }
}
