/*
 * Acts as one shared registry of the services the book library UI needs, with one static slot per
 * service. Each slot can be reached both as a public static field and through a getter on the
 * single INSTANCE. Most slots are wrappers built at class load; this class only constructs them
 * and never puts a value in, so filling and reading happen through the wrappers' own methods in
 * other code. Four binding providers instead point straight at their classes' existing INSTANCE
 * objects, and coverOverlayProvider is a plain nullable field. Every field is static and all but
 * coverOverlayProvider are final, so each slot is one object for the whole process, shared by
 * whatever code fills it and whatever reads it.
 */
package fi.selbenix.booklibraryui;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSource;

import fi.selbenix.booklibraryui.analytics.BookEventLogger;
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger;
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary;
import fi.selbenix.booklibraryui.audiobooks.CoverImageStore;
import fi.selbenix.booklibraryui.audiobooks.DrmSessionManagerFactory;
import fi.selbenix.booklibraryui.audiobooks.MediaItemProvider;
import fi.selbenix.booklibraryui.audiobooks.OfflineLicenseStore;
import fi.selbenix.booklibraryui.audiobooks.PlayingNotificationBuilder;
import fi.selbenix.booklibraryui.binding.ColorProvider;
import fi.selbenix.booklibraryui.binding.ColorStateListProvider;
import fi.selbenix.booklibraryui.binding.DrawableProvider;
import fi.selbenix.booklibraryui.binding.FontProvider;
import fi.selbenix.booklibraryui.controllers.BookLoadingController;
import fi.selbenix.booklibraryui.controllers.BookPositions;
import fi.selbenix.booklibraryui.controllers.LibraryFilterController;
import fi.selbenix.booklibraryui.epub3.Epub3Library;
import fi.selbenix.booklibraryui.feed.AppContentProvider;
import fi.selbenix.booklibraryui.feed.CompositionProvider;
import fi.selbenix.booklibraryui.feed.PodcastProvider;
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading;
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider;
import fi.selbenix.booklibraryui.library.BookLibrary;
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider;
import fi.selbenix.booklibraryui.model.ItemProvider;
import fi.selbenix.booklibraryui.playlists.PlaylistStore;
import fi.selbenix.booklibraryui.position.PositionSyncService;
import fi.selbenix.booklibraryui.ratings.RatingsProvider;
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore;
import fi.selbenix.booklibraryui.readinglist.ReadingListController;
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch;
import fi.selbenix.booklibraryui.search.SearchResultsProvider;
import fi.selbenix.common.Optional;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.appconfig.AppconfigStore;
import fi.selbenix.common.appconfig.BooksConfig;
import fi.selbenix.common.promise.ProviderCurrentValueWrapper;
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper;
import fi.selbenix.common.promise.ProviderSingleWrapper;
import fi.selbenix.common.shared.TokenProvider;

public final class Provider {
    /**
     * Declared first, so it is built before any field below is initialised; this works only
     * because the constructor is empty and the getters read the static fields when called, not
     * when INSTANCE is created.
     */
    public static final Provider INSTANCE = new Provider();

    /**
     * These four reference objects that already exist as their classes' own INSTANCE fields, so no
     * wrapper stands between a reader and the object; they are assigned during Provider's class
     * initialisation.
     */
    public static final ColorProvider colorProvider = ColorProvider.INSTANCE;
    public static final FontProvider fontProvider = FontProvider.INSTANCE;
    public static final ColorStateListProvider colorStateListProvider = ColorStateListProvider.INSTANCE;
    public static final DrawableProvider drawableProvider = DrawableProvider.INSTANCE;

    /**
     * Created with no arguments and held in a final field, so the wrapper object itself is fixed
     * for the process; any value it carries must be given to it through the wrapper's own methods,
     * since this class passes none.
     */
    public static final ProviderSingleWrapper<TokenProvider> tokenProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<BookLoadingController> bookLoadingController = new ProviderSingleWrapper<>();
    /**
     * Unlike the Optional-typed slots further down, this one expresses possible absence through
     * its wrapper type, ProviderSingleOptionalWrapper, rather than its type argument, so readers
     * use that wrapper's API instead of unpacking an Optional.
     */
    public static final ProviderSingleOptionalWrapper<CategoryListIconProvider> categoryListIconProvider = new ProviderSingleOptionalWrapper<>();
    public static final ProviderSingleWrapper<BookLibraryController> bookLibraryController = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<BookPositions> bookPositions = new ProviderSingleWrapper<>();
    /**
     * Slots typed with fi.selbenix.common.Optional carry a value that may be empty. Readers of
     * eventLogger, ratingsProvider, playlistStore and the like have to handle the empty case
     * instead of assuming the feature exists.
     */
    public static final ProviderSingleWrapper<Optional<LibraryEventLogger>> eventLogger = new ProviderSingleWrapper<>();
    /**
     * Two logger slots sit side by side here: eventLogger takes the common package's
     * LibraryEventLogger and this one takes this library's own BookEventLogger, so each logger
     * type is fetched from its own slot.
     */
    public static final ProviderSingleWrapper<Optional<BookEventLogger>> bookEventLogger = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<ReadingListController> readingListController = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<Optional<RatingsProvider>> ratingsProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<LastAccessedStore> lastAccessedStore = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<Optional<PositionSyncService>> positionSyncService = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<Optional<ReadBooksListStore>> readBooksListStore = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<Optional<CompositionRecommendationsFetch>> recommendationsFetch = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<LibraryFilterController> libraryFilterController = new ProviderSingleWrapper<>();
    /**
     * The only slot using ProviderCurrentValueWrapper rather than ProviderSingleWrapper or
     * ProviderSingleOptionalWrapper, so readers go through that wrapper's own API here.
     */
    public static final ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>> bookLibraryAppconfig = new ProviderCurrentValueWrapper<>();
    public static final ProviderSingleWrapper<BookLibraryCategories> bookLibraryCategories = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<BookMetadataProvider> bookMetadataProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<Optional<RelatedItemsProcessor>> relatedItemsProcessor = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<Optional<PlaylistStore>> playlistStore = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<CoverInfoProvider> coverInfoProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<ItemProvider> itemProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<Optional<BookOpening>> bookOpening = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<Optional<ReviewPrompt>> reviewPrompt = new ProviderSingleWrapper<>();
    /**
     * Keeps the full generic type AppconfigStore<BooksConfig>, so readers get a store already
     * typed for BooksConfig without a cast.
     */
    public static final ProviderSingleWrapper<AppconfigStore<BooksConfig>> appconfigStore = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<CompositionProvider> compositionProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<SearchResultsProvider> searchResultsProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<AppContentProvider> appContentProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<BookLibrary> bookLibrary = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<Optional<PodcastProvider>> podcastProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<CoverImageLoading> coverImageLoading = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<EditionsEventLogger> editionsEventLogger = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<BindingOverrideAdapterFactoryImpl> bindingOverrideAdapterFactory = new ProviderSingleWrapper<>();

    /** Set by a host that draws overlays on book covers; null draws none. */
    @Nullable
    public static BookCoverOverlayProvider coverOverlayProvider = null;

    public static final ProviderSingleWrapper<Epub3Library> epub3Library = new ProviderSingleWrapper<>();

    /**
     * The slots from here to the end of the field list hold the audiobook package's types together
     * with a media3 DataSource.Factory; like the rest, each is one wrapper shared across the
     * process.
     */
    public static final ProviderSingleWrapper<AudiobookLibrary> audiobookLibrary = new ProviderSingleWrapper<>();
    /**
     * Typed as media3's general DataSource.Factory interface, so any factory implementation fits;
     * the type itself does not require the stored factory to cache.
     */
    public static final ProviderSingleWrapper<DataSource.Factory> cacheDataSourceFactory = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<MediaItemProvider> mediaItemProvider = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<OfflineLicenseStore> offlineLicenseStore = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<DrmSessionManagerFactory> drmSessionManagerFactory = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<CoverImageStore> coverImageStore = new ProviderSingleWrapper<>();
    public static final ProviderSingleWrapper<PlayingNotificationBuilder> playingNotificationBuilder = new ProviderSingleWrapper<>();

    /**
     * Private, so INSTANCE is the only object of this class and all access goes through it or
     * through the static fields.
     */
    private Provider() {}

    /**
     * Each getter returns the static field of the same name and nothing else, so
     * Provider.INSTANCE.getAppContentProvider() and Provider.appContentProvider give the very same
     * wrapper; calling a getter does not create, fill or check anything.
     */
    public ProviderSingleWrapper<AppContentProvider> getAppContentProvider() {
        return appContentProvider;
    }

    public ProviderSingleWrapper<AppconfigStore<BooksConfig>> getAppconfigStore() {
        return appconfigStore;
    }

    public ProviderSingleWrapper<BindingOverrideAdapterFactoryImpl> getBindingOverrideAdapterFactory() {
        return bindingOverrideAdapterFactory;
    }

    public ProviderSingleWrapper<Optional<BookEventLogger>> getBookEventLogger() {
        return bookEventLogger;
    }

    public ProviderSingleWrapper<BookLibrary> getBookLibrary() {
        return bookLibrary;
    }

    /**
     * Returns the wrapper itself, not what it holds, so the caller decides when to read from it.
     */
    public ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>> getBookLibraryAppconfig() {
        return bookLibraryAppconfig;
    }

    public ProviderSingleWrapper<BookLibraryCategories> getBookLibraryCategories() {
        return bookLibraryCategories;
    }

    public ProviderSingleWrapper<BookLibraryController> getBookLibraryController() {
        return bookLibraryController;
    }

    public ProviderSingleWrapper<BookLoadingController> getBookLoadingController() {
        return bookLoadingController;
    }

    public ProviderSingleWrapper<BookMetadataProvider> getBookMetadataProvider() {
        return bookMetadataProvider;
    }

    public ProviderSingleWrapper<Optional<BookOpening>> getBookOpening() {
        return bookOpening;
    }

    public ProviderSingleWrapper<BookPositions> getBookPositions() {
        return bookPositions;
    }

    /**
     * Returns the ProviderSingleOptionalWrapper as is; absence is handled through that wrapper,
     * not through an Optional.
     */
    public ProviderSingleOptionalWrapper<CategoryListIconProvider> getCategoryListIconProvider() {
        return categoryListIconProvider;
    }

    /**
     * Hands back the shared ColorProvider.INSTANCE object directly rather than a wrapper, as do
     * the font, colour state list and drawable getters.
     */
    public ColorProvider getColorProvider() {
        return colorProvider;
    }

    public ColorStateListProvider getColorStateListProvider() {
        return colorStateListProvider;
    }

    public ProviderSingleWrapper<CompositionProvider> getCompositionProvider() {
        return compositionProvider;
    }

    public ProviderSingleWrapper<CoverImageLoading> getCoverImageLoading() {
        return coverImageLoading;
    }

    public ProviderSingleWrapper<CoverInfoProvider> getCoverInfoProvider() {
        return coverInfoProvider;
    }

    public DrawableProvider getDrawableProvider() {
        return drawableProvider;
    }

    public ProviderSingleWrapper<EditionsEventLogger> getEditionsEventLogger() {
        return editionsEventLogger;
    }

    /**
     * Returns the slot for the LibraryEventLogger from the shared fi.selbenix.common package; the
     * book and editions loggers have their own slots and getters.
     */
    public ProviderSingleWrapper<Optional<LibraryEventLogger>> getEventLogger() {
        return eventLogger;
    }

    public FontProvider getFontProvider() {
        return fontProvider;
    }

    public ProviderSingleWrapper<ItemProvider> getItemProvider() {
        return itemProvider;
    }

    public ProviderSingleWrapper<LastAccessedStore> getLastAccessedStore() {
        return lastAccessedStore;
    }

    public ProviderSingleWrapper<LibraryFilterController> getLibraryFilterController() {
        return libraryFilterController;
    }

    public ProviderSingleWrapper<Optional<PlaylistStore>> getPlaylistStore() {
        return playlistStore;
    }

    public ProviderSingleWrapper<Optional<PodcastProvider>> getPodcastProvider() {
        return podcastProvider;
    }

    public ProviderSingleWrapper<Optional<PositionSyncService>> getPositionSyncService() {
        return positionSyncService;
    }

    public ProviderSingleWrapper<Optional<RatingsProvider>> getRatingsProvider() {
        return ratingsProvider;
    }

    public ProviderSingleWrapper<Optional<ReadBooksListStore>> getReadBooksListStore() {
        return readBooksListStore;
    }

    public ProviderSingleWrapper<ReadingListController> getReadingListController() {
        return readingListController;
    }

    public ProviderSingleWrapper<Optional<CompositionRecommendationsFetch>> getRecommendationsFetch() {
        return recommendationsFetch;
    }

    public ProviderSingleWrapper<Optional<RelatedItemsProcessor>> getRelatedItemsProcessor() {
        return relatedItemsProcessor;
    }

    public ProviderSingleWrapper<Optional<ReviewPrompt>> getReviewPrompt() {
        return reviewPrompt;
    }

    public ProviderSingleWrapper<SearchResultsProvider> getSearchResultsProvider() {
        return searchResultsProvider;
    }

    public ProviderSingleWrapper<TokenProvider> getTokenProvider() {
        return tokenProvider;
    }

    /**
     * Getters from here down mirror the EPUB3 and audiobook slots and follow the same pattern of
     * returning the shared static field.
     */
    public ProviderSingleWrapper<Epub3Library> getEpub3Library() {
        return epub3Library;
    }

    public ProviderSingleWrapper<AudiobookLibrary> getAudiobookLibrary() {
        return audiobookLibrary;
    }

    public ProviderSingleWrapper<DataSource.Factory> getCacheDataSourceFactory() {
        return cacheDataSourceFactory;
    }

    public ProviderSingleWrapper<MediaItemProvider> getMediaItemProvider() {
        return mediaItemProvider;
    }

    public ProviderSingleWrapper<OfflineLicenseStore> getOfflineLicenseStore() {
        return offlineLicenseStore;
    }

    public ProviderSingleWrapper<DrmSessionManagerFactory> getDrmSessionManagerFactory() {
        return drmSessionManagerFactory;
    }

    public ProviderSingleWrapper<CoverImageStore> getCoverImageStore() {
        return coverImageStore;
    }

    /**
     * Last getter; a new slot needs a field above and, if instance access is wanted, a matching
     * getter here returning that same field.
     */
    public ProviderSingleWrapper<PlayingNotificationBuilder> getPlayingNotificationBuilder() {
        return playingNotificationBuilder;
    }
}
