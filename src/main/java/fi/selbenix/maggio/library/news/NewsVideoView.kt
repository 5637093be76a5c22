/*
 * Embeds an ExoPlayer-backed PlayerView that plays a news video muted. It plays only while the
 * view shows on screen, and autoplays only if the system animator scale is non-zero and touch
 * exploration is off; otherwise it offers a centred play button. Scroll, attach and detach,
 * container appear and disappear, app foreground and background, and host lifecycle events all
 * lead into forwardVisibilityState, which decides whether to play, pause or show that button. Each
 * player error moves one step through the fallback images, showing a drawable directly or one
 * loaded through Picasso, and returns to video mode when the list is used up. Callers drive the
 * view through loadVideo, cancel and recycle.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Player.Commands
import androidx.media3.common.Player.Events
import androidx.media3.common.Player.PositionInfo
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Helpers
import fi.selbenix.common.audio.AudioPlayerFocusManager
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.n3k.DisplayItem.FallbackImage
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.PicassoProvider
import io.reactivex.Single
import java.net.URL

/**
 * Registers itself as the ExoPlayer listener, the scroll listener of its view tree and the audio
 * focus listener, so all of those callbacks reach the methods below.
 */
public class NewsVideoView internal constructor(context: Context) : FrameLayout(
    context
),
    ViewTreeObserver.OnScrollChangedListener,
    Player.Listener,
    ContainerVisibilityAwareView,
    AudioPlayerFocusManager.Listener {
    private val playerView: PlayerView
    private val exoPlayer: ExoPlayer
    /**
     * Stays null until the first loadVideo; while it is null, loadFallback only switches back to
     * video mode.
     */
    private var fallbackImagesManager: FallbackImagesManager? = null
    private val audioFocusManager: AudioPlayerFocusManager
    private val localeContext: LocaleContext
    private var loop = false
    private val fallbackImageView: ImageView
    private val customPlayButton: ImageButton
    private val volumeButton: ImageButton
    /**
     * cancel reads this with blockingGet, which blocks the calling thread until the Single emits.
     */
    private val picasso: Single<Picasso>
    /**
     * Used as the Picasso tag for fallback downloads; cancel replaces it, so loads started under
     * the old token can be cancelled without touching later ones.
     */
    private var cancelToken = CancelToken()
    private val appLifecycle: ApplicationLifecycle
    private val lifecycle: DefaultLifecycleObserver
    private var mode: Mode = Mode.Video
    /**
     * ANDed with the on-screen check in isVisible; onContainerDisappear clears it, and
     * onContainerAppear and recycle set it again.
     */
    private var containerIsVisible = true

    init {
        playerView = PlayerView(context)
        exoPlayer = ExoPlayer.Builder(context).build()
        audioFocusManager = AudioPlayerFocusManager(context, this)
        localeContext = Provider.static.localeContext

        fallbackImageView = ImageView(context).apply {
            visibility = GONE
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

        customPlayButton = ImageButton(context).apply {
            setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    android.R.drawable.ic_media_play
                )
            )

            // 50dp is converted to pixels so the button keeps the same physical size on every
            // screen density.
            val buttonSize = Helpers.convertDpToPixels(context, 50f).toInt()
            layoutParams = FrameLayout.LayoutParams(
                buttonSize,
                buttonSize,
                Gravity.CENTER
            )
            val circleDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Half-transparent grey (alpha 128 of 255) behind the white play icon.
                setColor(Color.argb(128, 128, 128, 128))
            }
            background = circleDrawable
            setColorFilter(Color.WHITE)
            setOnClickListener {
                play()
            }
            // Stays hidden until forwardVisibilityState finds the video visible, autoplay not
            // allowed and playback not requested.
            visibility = GONE
            contentDescription =
                localeContext.getString(R.string.ui_accessibility_news_video_play)
        }

        volumeButton = ImageButton(context).apply {
            setImageResource(R.drawable.video_volume_off)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START
            ).apply {
                // setMargins takes raw pixels, so this 16 is not scaled for density.
                setMargins(16, 16, 0, 0)
            }
            setColorFilter(Color.WHITE)
            background = null
        }

        picasso = Provider.picasso.single.map(::picassoOf)
        // Going to the background pauses; returning re-checks visibility instead of resuming
        // blindly.
        appLifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
            override fun onAppToBackground() {
                pause()
            }

            override fun onAppToForeground() {
                forwardVisibilityState()
            }
        })
        lifecycle = object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                pause()
            }

            override fun onResume(owner: LifecycleOwner) {
                forwardVisibilityState()
            }

            override fun onStart(owner: LifecycleOwner) {
                forwardVisibilityState()
            }

            override fun onStop(owner: LifecycleOwner) {
                pause()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                exoPlayer.release()
            }
        }

        addView(playerView)
        // Keeps the playback controls from popping up by themselves when playback starts.
        playerView.controllerAutoShow = false

        // If the PlayerView layout has no view with this id, the lookup gives null and the volume
        // button is never added to the hierarchy.
        val controllerView = playerView.findViewById<FrameLayout>(R.id.exo_controller)

        addView(fallbackImageView)
        addView(customPlayButton)
        controllerView?.addView(volumeButton)

        playerView.player = exoPlayer
        // Needed so onPlayerError reaches this view and starts the fallback chain.
        exoPlayer.addListener(this)

        volumeButton.setOnClickListener {
            // Volume 0 means muted, which loadVideo sets for every new clip; sound turns on only
            // if audio focus is granted, otherwise the video stays muted.
            if (exoPlayer.volume == 0.0f) {
                val success = audioFocusManager.requestAudioFocus()
                if (success) {
                    unmute()
                }
            } else {
                mute()
            }
        }
    }

    sealed interface Mode {
        data object Image : Mode
        data object Video : Mode
    }

    /**
     * Calls cancel first, so the previous media and any pending image download are dropped before
     * the new clip is set. A new FallbackImagesManager restarts the fallback index at 0, and
     * forwardVisibilityState then decides whether playback starts at once.
     */
    public fun loadVideo(url: URL, loop: Boolean, fallbackImages: List<FallbackImage>?) {
        cancel()
        this.loop = loop
        this.fallbackImagesManager = FallbackImagesManager(fallbackImages)
        val mediaItem = MediaItem.fromUri(url.toString())
        exoPlayer.apply {
            setMediaItem(mediaItem)
            prepare()
            // REPEAT_MODE_ONE replays the single item endlessly; REPEAT_MODE_OFF stops at its end.
            repeatMode = if (loop) {
                Player.REPEAT_MODE_ONE
            } else {
                Player.REPEAT_MODE_OFF
            }
            setVolume(0.0f)
        }
        forwardVisibilityState()
    }

    /**
     * Returns the view to its initial state for reuse: no media, video mode, container treated as
     * visible.
     */
    public fun recycle() {
        cancel()
        setMode(Mode.Video)
        containerIsVisible = true
        loop = false
    }

    /**
     * The order matters: the old token is used to cancel tagged Picasso loads before a new token
     * replaces it; swapping first would leave those loads running. stop and clearMediaItems leave
     * the player idle with no media until the next loadVideo.
     */
    public fun cancel() {
        cancelToken.cancel()
        picasso.blockingGet().cancelTag(cancelToken)
        exoPlayer.apply {
            pause()
            stop()
            clearMediaItems()
        }
        cancelToken = CancelToken()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        appLifecycle.startListeningForApplicationLifecycleCallbacks()
        viewTreeObserver.addOnScrollChangedListener(this)
        findViewTreeLifecycleOwner()?.lifecycle?.addObserver(lifecycle)
        forwardVisibilityState()
    }

    /**
     * The final visibility check lets playback pause when the view no longer reports a visible
     * rect.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        appLifecycle.stopListeningForApplicationLifecycleCallbacks()
        viewTreeObserver.removeOnScrollChangedListener(this)
        findViewTreeLifecycleOwner()?.lifecycle?.removeObserver(lifecycle)
        forwardVisibilityState()
    }

    /**
     * Each error moves one step through the fallback images.
     */
    override fun onPlayerError(error: PlaybackException) {
        loadFallback()
    }

    override fun onContainerAppear() {
        containerIsVisible = true
        forwardVisibilityState()
    }

    /**
     * Pauses directly without re-checking; the next appear event runs the full check again.
     */
    override fun onContainerDisappear() {
        containerIsVisible = false
        pause()
    }

    /**
     * getGlobalVisibleRect is true when any part of the view is on screen, so a partly scrolled-in
     * video counts as visible; the filled rect is not used.
     */
    private fun isVisible(): Boolean {
        val localRect = Rect()
        return getGlobalVisibleRect(localRect) && containerIsVisible
    }

    /**
     * A missing setting reads as 1.0. Example: scale 0.5 with touch exploration off gives true;
     * scale 0 or touch exploration on gives false.
     */
    private fun shouldAutoplay(): Boolean {
        val animationScale = Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f
        )
        val accessibilityManager = (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        val touchExplorationEnabled = accessibilityManager.isTouchExplorationEnabled
        return animationScale != 0f && !touchExplorationEnabled
    }

    private fun play() {
        // Hides the button here so a tap and an autoplay leave the same state.
        customPlayButton.visibility = GONE
        exoPlayer.play()
    }

    private fun pause() {
        exoPlayer.pause()
    }

    /**
     * Three cases: visible with autoplay plays, not visible pauses, visible without autoplay
     * leaves the player as it is. Example: with touch exploration on and nothing played yet,
     * playWhenReady is false, so the button appears; after a tap, play sets playWhenReady and the
     * button stays hidden on later scrolls.
     */
    private fun forwardVisibilityState() {
        if (isVisible() && shouldAutoplay()) {
            play()
        } else if (!isVisible()) {
            pause()
        }
        if (isVisible() && !shouldAutoplay() && !exoPlayer.playWhenReady) {
            customPlayButton.visibility = VISIBLE
        }
    }

    private fun mute() {
        exoPlayer.volume = 0.0f
        volumeButton.setImageResource(R.drawable.video_volume_off)
    }

    /**
     * Losing focus mutes but does not pause, so the video keeps playing silently.
     */
    override fun onDidLoseFocus(reason: AudioPlayerFocusManager.LossReason) {
        mute()
    }

    /**
     * Gaining focus does not unmute; only the volume button does that.
     */
    override fun onDidGainFocus(isTransient: Boolean) {}

    override fun onDidGetFocus() {}

    private fun unmute() {
        exoPlayer.volume = 1.0f
        volumeButton.setImageResource(R.drawable.video_volume_on)
    }

    /**
     * Image mode also hides the play button; video mode does not bring it back, leaving that to
     * forwardVisibilityState.
     */
    private fun setMode(mode: Mode) {
        this.mode = mode
        when (mode) {
            Mode.Video -> {
                playerView.visibility = VISIBLE
                fallbackImageView.visibility = GONE
            }

            Mode.Image -> {
                customPlayButton.visibility = GONE
                playerView.visibility = GONE
                fallbackImageView.visibility = VISIBLE
            }
        }
    }

    /**
     * Example with two URL images that both fail: an error loads image 0, its onError loads image
     * 1, that fails too, nextImage returns null, and the view goes back to video mode.
     */
    private fun loadFallback() {
        val nextImage = fallbackImagesManager?.nextImage()
        if (nextImage != null) {
            loadFallbackImage(fallbackImage = nextImage)
        } else {
            setMode(Mode.Video)
        }
    }

    /**
     * Drawable content is shown at once; URL content loads asynchronously, and the mode changes
     * only when the download succeeds.
     */
    private fun loadFallbackImage(fallbackImage: FallbackImage) {
        val content = fallbackImage.content
        when (content) {
            is FallbackImage.ImageContent.Image -> {
                fallbackImageView.setImageDrawable(content.image)
                setMode(Mode.Image)
            }

            is FallbackImage.ImageContent.URL -> {
                // Gives the Picasso instance from the Single to the URL loader, along with this
                // view.
                picasso.success { loadFallbackImageFromUrl(fallbackImage, this, it) }
            }
        }
    }

    private fun picassoOf(provider: PicassoProvider): Picasso {
        return provider.picasso
    }

    /**
     * The cast holds because the only caller reaches this from the URL branch. Loads are tagged
     * with the current cancelToken so cancel can stop them. RGB_565 stores 2 bytes per pixel
     * instead of 4 and drops the alpha channel.
     */
    private fun loadFallbackImageFromUrl(
        fallbackImage: FallbackImage,
        videoView: NewsVideoView,
        picasso: Picasso,
    ) {
        picasso.load((fallbackImage.content as FallbackImage.ImageContent.URL).url.toString())
            .tag(videoView.cancelToken)
            .config(Bitmap.Config.RGB_565)
            .into(
                videoView.fallbackImageView,
                object : Callback {
                    override fun onSuccess() {
                        videoView.setMode(Mode.Image)
                    }

                    override fun onError(e: Exception) {
                        // Try the next fallback image, or go back to the video
                        videoView.loadFallback()
                    }
                }
            )
    }

    /**
     * The Player.Listener callbacks from here to the end of the list have empty bodies; the view
     * reacts only to onPlayerError.
     */
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}
    override fun onAudioSessionIdChanged(audioSessionId: Int) {}
    override fun onAvailableCommandsChanged(commands: Commands) {}
    override fun onCues(cueGroup: CueGroup) {}
    override fun onCues(list: List<Cue>) {}
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}
    override fun onEvents(player: Player, events: Events) {}
    override fun onIsLoadingChanged(isLoading: Boolean) {}
    override fun onIsPlayingChanged(isPlaying: Boolean) {}
    override fun onLoadingChanged(isLoading: Boolean) {}
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onMetadata(metadata: Metadata) {}
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
    override fun onPlaybackStateChanged(playbackState: Int) {}
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
    override fun onPlayerErrorChanged(playbackException: PlaybackException?) {}
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onPositionDiscontinuity(reason: Int) {}
    override fun onPositionDiscontinuity(
        oldPosition: PositionInfo,
        newPosition: PositionInfo,
        reason: Int
    ) {
    }

    override fun onRenderedFirstFrame() {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
    override fun onSurfaceSizeChanged(width: Int, height: Int) {}
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
    override fun onTrackSelectionParametersChanged(trackSelectionParameters: TrackSelectionParameters) {}
    override fun onTracksChanged(tracks: Tracks) {}
    override fun onVideoSizeChanged(videoSize: VideoSize) {}
    override fun onVolumeChanged(volume: Float) {}

    /**
     * A forward-only cursor over the fallback list; a null list counts as empty.
     */
    inner class FallbackImagesManager(private val fallbackImages: List<FallbackImage>?) {
        /**
         * True while the index is still below the list size; for a null list the size reads as 0,
         * so this is always false.
         */
        private val hasImages: Boolean
            get() = currentImageIndex < (fallbackImages?.size ?: 0)

        private var currentImageIndex = 0

        /**
         * Example with two images: it returns image 0, then image 1, then null on every later
         * call.
         */
        fun nextImage(): FallbackImage? {
            if (hasImages) {
                // The index moves on only when an image is actually returned.
                return fallbackImages?.getOrNull(currentImageIndex)?.also {
                    currentImageIndex += 1
                }
            }
            return null
        }
    }
}
