/*
 * Gathers the IDs of locally available items from four sources (the EPUB, audiobook, editions and
 * EPUB3 libraries) and waits for all of them. It then hands the IDs to localItemStore and wraps
 * each resulting record in a BookLibraryEntry. load() is the only public entry point. Each private
 * loader turns one library's completion signal into a Single. Edition subscriptions are kept in
 * disposeBag so that a cancelled load can drop them.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.books.Library
import fi.selbenix.booklibraryui.epub3.Epub3Library
import fi.selbenix.common.Guid
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

class BookLibraryLoader(
    private val epubLibrary: Library,
    private val audiobookLibrary: AudiobookLibrary,
    private val editionsBooksContext: EditionsBooksContext?,
    private val epub3Library: Epub3Library,
    private val localItemStore: LocalItemStore,
    private val entryDelegate: BookLibraryEntry.Delegate
) {
    private val disposeBag = CompositeDisposable()

    private fun loadAudiobooks(): Single<Collection<Guid>> {
        // Loading starts as soon as this method is called, before anyone subscribes, and the keys
        // are read only after the completion signal fires.
        audiobookLibrary.startLoadingAudiobooksFromDisk()
        return audiobookLibrary.audiobookLoadingCompleted.map {
            audiobookLibrary.audiobooks.keys
        }
    }

    private fun loadEditions(): Single<Collection<UUID>> {
        return Single.create { emitter ->
            val subscribeDisposable = editionsBooksContext?.initToken?.initCompleted?.subscribeBy(
                onNext = {
                    if (it == EditionsInitToken.InitCompletion.COMPLETED) {
                        // Downloaded edition IDs are read only after the feed update callback
                        // runs, so they reflect the refreshed feed.
                        editionsBooksContext.editions.updateFeed {
                            emitter.onSuccess(editionsBooksContext.editions.downloadedEditionsProvider.downloadedEditions().map { it.edition.id })
                        }
                    } else {
                        emitter.onSuccess(emptyList())
                    }
                }
            )
            // A null disposable means there is no editions context or init token, so the single
            // succeeds with an empty list and does not hold up the zip in load().
            if (subscribeDisposable != null) {
                disposeBag.add(subscribeDisposable)
                emitter.setCancellable { disposeBag.remove(subscribeDisposable) }
            } else {
                emitter.onSuccess(emptyList())
            }
        }
    }

    private fun loadEpub3s(): Single<Collection<Guid>> {
        return coroutineSingle(Scopes.main) {
            epub3Library.loadLibrary()
            return@coroutineSingle epub3Library.books.keys
        }
    }

    private fun loadEpubs(): Single<Collection<Guid>> {
        // The listener is registered before loading starts so that the completion callback cannot
        // be missed.
        return Single.create { emitter ->
            epubLibrary.addListener {
                emitter.onSuccess(epubLibrary.books.map { it.guid })
            }

            epubLibrary.startLoadingBooksFromDisk()
        }
    }

    fun load(): Single<List<BookLibraryEntry>> {
        // zip emits only after all four loaders succeed, and an error from any one of them fails
        // the whole load.
        val localGuidsSingle = Single.zip(
            loadEpubs(),
            loadAudiobooks(),
            loadEditions(),
            loadEpub3s()
        ) { epubGuids, audiobookGuids, editionGuids, epub3Guids ->
            localItemStore.load(epubGuids, audiobookGuids, editionGuids, epub3Guids)
        }.flatMap { it } // Flatten nested Single
        return localGuidsSingle.map { entries ->
            entries.map { entry ->
                BookLibraryEntry(
                    entryDelegate,
                    entry.guid,
                    entry.editionsId,
                    entry.secondaryGuid,
                    entry.kind
                )
            }
        }
    }
}
