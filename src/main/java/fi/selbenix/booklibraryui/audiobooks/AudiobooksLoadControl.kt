/*
 * Builds the media3 load control that audiobook playback uses, with longer buffers than the player
 * defaults.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.upstream.DefaultAllocator

// Buffers between two and five minutes of audio.
fun loadControl(): LoadControl {
    // The minimum and maximum buffer are 120000 and 300000 ms, start thresholds stay default, and
    // time thresholds win over the allocator's byte target, so buffering aims for minutes, not
    // bytes.
    return DefaultLoadControl.Builder()
        .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
        .setBufferDurationsMs(
            120000,
            300000,
            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
        )
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()
}
