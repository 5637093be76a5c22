package fi.selbenix.booklibraryui.metadata;

import fi.selbenix.booklibraryui.BookType;
import fi.selbenix.booklibraryui.library.Item;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Metadata extends Item, Serializable {
    public static final Companion Companion_2 = Companion.$$INSTANCE;

    public static final class Companion {
        static final Companion $$INSTANCE = new Companion();
        /**
         * Preference order when an item offers several text formats: Epub3 first, then Epub, then
         * Edition. getTextType returns the first one present, so reordering this list changes
         * which format is picked.
         */
        private static final List<BookType.Text> textPriority = ArraysKt.asList(new BookType.Text[]{BookType.Text.Epub3.INSTANCE, BookType.Text.Epub.INSTANCE, BookType.Text.Edition.INSTANCE});

        private Companion() {
        }

        public final List<BookType.Text> getTextPriority() {
            return textPriority;
        }
    }

    @Nullable
    Integer getAudioDuration();

    @Nullable
    BookType.Audio getAudioType();

    @Nullable
    String getAuthorOrArtist();

    int getCoverHeight();

    @Nullable
    URL getCoverUrl();

    int getCoverWidth();

    @Nullable
    String getDescription();

    boolean getHasAnyDownloads();

    boolean getHasAudio();

    boolean getHasAudiobook();

    boolean getHasCoverDimensions();

    boolean getHasEdition();

    boolean getHasEpub();

    boolean getHasEpub3();

    boolean getHasText();

    @Nullable
    Date getPublicationDate();

    @Nullable
    BookType.Text getTextType();

    @Nullable
    String getTitle();

    boolean isFreelyAvailable();

    boolean isMusic();

    boolean isPodcast();

    public static final class DefaultImpls {
        @Nullable
        public static BookType.Audio getAudioType(@NotNull Metadata metadata) {
            // An audio type exists exactly when getHasAudio is true.
            BookType.Audio audio = BookType.Audio.INSTANCE;
            if (metadata.getHasAudio()) {
                return audio;
            }
            return null;
        }

        public static boolean getHasAnyDownloads(@NotNull Metadata metadata) {
            // True when a text type or an audio type resolves. Text formats outside the priority
            // list never count, because getTextType cannot return them.
            if (metadata.getTextType() != null || metadata.getAudioType() != null) {
                return true;
            }
            return false;
        }

        public static boolean getHasCoverDimensions(@NotNull Metadata metadata) {
            // Both sides must be positive, so a zero or negative width or height means no known
            // dimensions.
            if (metadata.getCoverWidth() > 0 && metadata.getCoverHeight() > 0) {
                return true;
            }
            return false;
        }

        public static boolean getHasText(@NotNull Metadata metadata) {
            // Follows getTextType, so only formats in the priority list count as text.
            if (metadata.getTextType() != null) {
                return true;
            }
            return false;
        }

        /** Returns the first text type in priority order that this metadata has, or null. */
        @Nullable
        public static BookType.Text getTextType(@NotNull Metadata metadata) {
            Object candidate;
            Iterator iterator = Companion_2.getTextPriority().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    // Running out of candidates means no listed format is present, and null is
                    // returned.
                    candidate = null;
                    break;
                }
                candidate = iterator.next();
                BookType.Text text = (BookType.Text) candidate;
                boolean available = true;
                // Each known type is skipped with continue when its matching flag is false.
                if (!(text instanceof BookType.Text.Epub3)) {
                    if (text instanceof BookType.Text.Epub) {
                        if (!metadata.getHasEpub()) {
                            continue;
                        }
                    } else if (text instanceof BookType.Text.Edition) {
                        if (!metadata.getHasEdition()) {
                            continue;
                        }
                    } else {
                        // A type with no matching flag is never accepted.
                        available = false;
                    }
                } else if (!metadata.getHasEpub3()) {
                    continue;
                }
                // The first accepted candidate wins, so an item with both Epub3 and Epub yields
                // Epub3.
                if (available) {
                    break;
                }
            }
            return (BookType.Text) candidate;
        }
    }
}
