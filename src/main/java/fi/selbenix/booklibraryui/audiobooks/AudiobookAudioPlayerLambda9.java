package fi.selbenix.booklibraryui.audiobooks;

import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider;
import io.reactivex.functions.Function;

import kotlin.jvm.functions.Function1;

// Rx mapper that hands the value to a Kotlin function; the class id picks the owner that applies it.
public final class AudiobookAudioPlayerLambda9 implements Function {
    public final int classId;
    public final Function1 function;

    public AudiobookAudioPlayerLambda9(Function1 function1, int i) {
        this.classId = i;
        this.function = function1;
    }

    @Override // io.reactivex.functions.Function
    public final Object apply(Object obj) {
        // Class id 0 goes to AudiobookAudioPlayer; every other value, not only 1, falls through to
        // SyncedReadingPositionProvider, so a new owner needs its own case.
        switch (this.classId) {
            case 0:
                return AudiobookAudioPlayer.invokeMapper(this.function, obj);
            default:
                return SyncedReadingPositionProvider.invokeMapper(this.function, obj);
        }
    }
}
