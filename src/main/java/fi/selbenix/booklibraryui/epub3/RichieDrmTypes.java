package fi.selbenix.booklibraryui.epub3;

import org.readium.r2.shared.util.FileExtension;
import org.readium.r2.shared.util.format.Format;
import org.readium.r2.shared.util.format.FormatSpecification;
import org.readium.r2.shared.util.format.Specification;
import org.readium.r2.shared.util.mediatype.MediaType;

public final class RichieDrmTypes {
    public static final RichieDrmTypes INSTANCE = new RichieDrmTypes();
    /**
     * Format that adds DrmEpub on top of the Zip and Epub specifications, with the EPUB media type
     * and a "zip" extension.
     */
    private static final Format format = new Format(FormatSpecification.constructor_impl(new Specification[]{Specification.Zip.INSTANCE, Specification.Epub.INSTANCE, DrmEpub.INSTANCE}), MediaType.Companion.getEPUB(), FileExtension.constructor_impl("zip"), null);

    private RichieDrmTypes() {
    }

    public final Format getFormat() {
        return format;
    }

    /**
     * A marker specification with no members, whose presence in a specification set is what sets
     * the format above apart.
     */
    public static final class DrmEpub implements Specification {
        public static final DrmEpub INSTANCE = new DrmEpub();

        private DrmEpub() {
        }
    }
}
