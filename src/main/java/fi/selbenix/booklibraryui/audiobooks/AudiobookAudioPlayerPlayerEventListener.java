package fi.selbenix.booklibraryui.audiobooks;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoTimeoutException;

import fi.selbenix.common.Log;
import io.reactivex.subjects.SingleSubject;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Forwards player state changes and errors to the owning AudiobookAudioPlayer. Every other
 * callback has an empty body.
 */
public final class AudiobookAudioPlayerPlayerEventListener implements Player.Listener {
    final AudiobookAudioPlayer audiobookPlayer;

    public AudiobookAudioPlayerPlayerEventListener(AudiobookAudioPlayer audiobookAudioPlayer) {
        this.audiobookPlayer = audiobookAudioPlayer;
    }

    @Override // androidx.media3.common.Player.Listener
    @Deprecated
    public void onCues(List list) {
    }

    @Override // androidx.media3.common.Player.Listener
    @Deprecated
    public void onPositionDiscontinuity(int i) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int i) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaybackStateChanged(int i) {
        // The media3 player states are 1 idle, 2 buffering, 3 ready and 4 ended. Any other value
        // is ignored, and idle is only logged.
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        return;
                    }
                    this.audiobookPlayer.onPlaybackEnded();
                    return;
                }
                // On ready, buffering ends. The playing flag comes from the current wrapper and is
                // false when there is no subject or it holds no value.
                AudiobookAudioPlayer audiobookAudioPlayer = this.audiobookPlayer;
                SingleSubject mediaPlayerSubject = audiobookAudioPlayer.mediaPlayer;
                MediaPlayerWrapper mediaPlayerWrapper = mediaPlayerSubject != null ? (MediaPlayerWrapper) mediaPlayerSubject.getValue() : null;
                audiobookAudioPlayer.handleBuffering(false, mediaPlayerWrapper != null ? mediaPlayerWrapper.isPlaying() : false);
                audiobookAudioPlayer.sendPlaybackStateInfo();
                return;
            }
            // While buffering, playback is always reported as not playing.
            this.audiobookPlayer.handleBuffering(true, false);
            return;
        }
        Log.debug(() -> "Player is idle");
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlayerError(PlaybackException playbackException) {
        AudiobookAudioPlayer.ErrorSource errorSource;
        AudiobookAudioPlayer.PlaybackStateInfo playbackStateInfo;
        HashMap hashMap;
        Log.error(playbackException);
        Throwable th = playbackException.getCause();
        // A timeout whose operation is 1 returns at once. The player is not released, no state is
        // cleared and the listener is not called.
        if (th instanceof ExoTimeoutException) {
            ExoTimeoutException exoTimeoutException = th instanceof ExoTimeoutException ? (ExoTimeoutException) th : null;
            if (exoTimeoutException != null && exoTimeoutException.timeoutOperation == 1) {
                return;
            }
        }
        SingleSubject mediaPlayerSubject = this.audiobookPlayer.mediaPlayer;
        MediaPlayerWrapper mediaPlayerWrapper = mediaPlayerSubject != null ? (MediaPlayerWrapper) mediaPlayerSubject.getValue() : null;
        AudiobookAudioPlayer.PlaybackStateInfo errorStateInfo = null;
        if (mediaPlayerWrapper != null) {
            // Building the state info may throw. That is logged, and the error is still reported,
            // just without state info.
            try {
                playbackStateInfo = this.audiobookPlayer.playbackStateInfo(mediaPlayerWrapper);
            } catch (Throwable th2) {
                Log.warn(th2);
                playbackStateInfo = null;
            }
            // Only the state argument is replaced. Position, duration, buffered position, speed
            // and TOC entry are carried over, so the listener sees where playback stopped.
            errorStateInfo = playbackStateInfo != null ? playbackStateInfo.copy(playbackStateInfo.getPosition(), playbackStateInfo.getDuration(), playbackStateInfo.getBufferedPosition(), 7, playbackStateInfo.getSpeed(), playbackStateInfo.getTocEntry()) : null;
            // The snapshot is taken before the release, so it reflects the player as it was when
            // the error happened.
            mediaPlayerWrapper.release(false);
        }
        AudiobookAudioPlayer audiobookAudioPlayer = this.audiobookPlayer;
        // This stays null when there was no wrapper or the snapshot failed.
        audiobookAudioPlayer.playbackPositionOnError = errorStateInfo != null ? Integer.valueOf(errorStateInfo.getPosition()) : null;
        // The subject is dropped, so later reads, such as in the ready branch, find no wrapper.
        audiobookAudioPlayer.mediaPlayer = null;
        // The underlying cause is reported when present, otherwise the PlaybackException itself.
        Throwable th3 = playbackException.getCause();
        if (th3 == null) {
            th3 = playbackException;
        }
        // With no listener the error is only logged. The release and the clearing above have
        // already happened either way.
        AudiobookAudioPlayer.Listener audiobookAudioPlayerListener = this.audiobookPlayer.getListener();
        if (audiobookAudioPlayerListener != null) {
            errorSource = AudiobookAudioPlayer.ErrorSource.PLAYER;
            // Only HTTP data source failures carry extra detail: the data spec string under "Data
            // spec". All other errors pass a null map.
            if (playbackException.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                String dataSpec = ((HttpDataSource.HttpDataSourceException) playbackException.getCause()).dataSpec.toString();
                hashMap = MapsKt.hashMapOf(new Pair("Data spec", dataSpec));
            } else {
                hashMap = null;
            }
            audiobookAudioPlayerListener.onPermanentPlayerError(th3, errorStateInfo, errorSource, hashMap);
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onAudioSessionIdChanged(int i) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onAvailableCommandsChanged(Player.Commands commands) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onCues(CueGroup cueGroup) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onDeviceVolumeChanged(int i, boolean z) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onEvents(Player player, Player.Events events) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onIsLoadingChanged(boolean z) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onIsPlayingChanged(boolean z) {
    }

    @Override // androidx.media3.common.Player.Listener
    @Deprecated
    public void onLoadingChanged(boolean z) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onMaxSeekToPreviousPositionChanged(long j) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onMediaItemTransition(MediaItem mediaItem, int i) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onMetadata(Metadata metadata) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlayWhenReadyChanged(boolean z, int i) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaybackSuppressionReasonChanged(int i) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlayerErrorChanged(PlaybackException playbackException) {
    }

    @Override // androidx.media3.common.Player.Listener
    @Deprecated
    public void onPlayerStateChanged(boolean z, int i) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onRenderedFirstFrame() {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onRepeatModeChanged(int i) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onSeekBackIncrementChanged(long j) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onSeekForwardIncrementChanged(long j) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onShuffleModeEnabledChanged(boolean z) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onSkipSilenceEnabledChanged(boolean z) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onSurfaceSizeChanged(int i, int i2) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onTimelineChanged(Timeline timeline, int i) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onTracksChanged(Tracks tracks) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onVideoSizeChanged(VideoSize videoSize) {
    }

    @Override // androidx.media3.common.Player.Listener
    public void onVolumeChanged(float f) {
    }
}
