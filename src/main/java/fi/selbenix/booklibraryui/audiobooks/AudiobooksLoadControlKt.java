package fi.selbenix.booklibraryui.audiobooks;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

public final class AudiobooksLoadControlKt {
    // Buffers between two and five minutes of audio.
    @NonNull
    static public LoadControl loadControl() {
        // Buffer bounds are in milliseconds: 120000 / 60000 = 2 min, 300000 / 60000 = 5 min. Each
        // call builds a new instance.
        return new DefaultLoadControl(
                new DefaultAllocator(),
                120000,
                300000,
                true);
    }
}
