package fi.selbenix.booklibraryui.feed;

import fi.selbenix.booklibraryui.metadata.Metadata;
import fi.selbenix.common.Guid;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Collection;
import java.util.List;

public interface MetadataProvider {
    /**
     * Stream of guids currently reported as unavailable.
     */
    Observable<Collection<Guid>> getUnavailableGuids();

    /**
     * Metadata for the given guids, honouring the requested source preference.
     */
    Single<List<Metadata>> metadata(List<Guid> list, SourcePreference sourcePreference);
}
