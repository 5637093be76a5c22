package fi.selbenix.booklibraryui.metadata;

import fi.selbenix.booklibraryui.BookType;
import fi.selbenix.booklibraryui.feed.AudioItem;
import fi.selbenix.common.Guid;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * These defaults only forward to Metadata's defaults, so any change to the rules there applies
 * here too.
 */
public interface SharedBookMetadata extends Metadata {

    public static final class DefaultImpls {
        @Nullable
        public static BookType.Audio getAudioType(@NotNull SharedBookMetadata sharedBookMetadata) {
            return Metadata.DefaultImpls.getAudioType(sharedBookMetadata);
        }

        public static boolean getHasAnyDownloads(@NotNull SharedBookMetadata sharedBookMetadata) {
            return Metadata.DefaultImpls.getHasAnyDownloads(sharedBookMetadata);
        }

        public static boolean getHasCoverDimensions(@NotNull SharedBookMetadata sharedBookMetadata) {
            return Metadata.DefaultImpls.getHasCoverDimensions(sharedBookMetadata);
        }

        public static boolean getHasText(@NotNull SharedBookMetadata sharedBookMetadata) {
            return Metadata.DefaultImpls.getHasText(sharedBookMetadata);
        }

        @Nullable
        public static BookType.Text getTextType(@NotNull SharedBookMetadata sharedBookMetadata) {
            return Metadata.DefaultImpls.getTextType(sharedBookMetadata);
        }
    }

    @NotNull
    Collection<Related> getAllRelated();

    @NotNull
    List<ExternalId> getAudioExternalIds();

    @Nullable
    Date getAudioPublicationDate();

    @NotNull
    Collection<BookType> getBookTypes();

    @Nullable
    BookExtraMetadata getExtraMetadata();

    @Nullable
    String getPublisherName();

    @NotNull
    List<ExternalId> getTextExternalIds();

    /**
     * The audio item whose guid matches, or null when none does.
     */
    @Nullable
    AudioItem audioItem(@NotNull Guid guid);
}
