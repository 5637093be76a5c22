package fi.selbenix.booklibraryui.feed;

import fi.selbenix.booklibraryui.audiobooks.Kind;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AudioInfo {

    public static final class DefaultImpls {
        /**
         * Null when there is no audio block, otherwise that block's items.
         */
        public static List<AudioItem> getAudioItems(@NotNull AudioInfo audioInfo) {
            AudioItems audio = audioInfo.getAudio();
            if (audio != null) {
                return audio.getItems();
            }
            return null;
        }

        @NotNull
        public static MediaKind getKind(@NotNull AudioInfo audioInfo) {
            // The kind is parsed again from the raw string on every call.
            return MediaKind.Companion.fromString$booklibraryui_release(audioInfo.getKindString());
        }

        @Nullable
        public static Kind getTrackStoreKind(@NotNull AudioInfo audioInfo) {
            // Albums and playlists both map to MUSIC. A kind without a branch here throws instead
            // of returning null.
            switch (audioInfo.getKind()) {
                case BOOK:
                    return Kind.BOOK;
                case ALBUM:
                case PLAYLIST:
                    return Kind.MUSIC;
                case PODCAST:
                    return Kind.PODCAST;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }

    AudioItems getAudio();

    List<AudioItem> getAudioItems();

    MediaKind getKind();

    String getKindString();

    Kind getTrackStoreKind();
}
