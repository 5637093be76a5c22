/*
 * Serves podcast metadata per guid as a live observable: a cached JSON file on disk is emitted
 * first, then an ETag-conditional download may replace it and push the newer podcast. Downloads
 * land in a temp file that is renamed over the final file on success, and the ETag is kept in
 * shared preferences under a per-guid key. podcast() drives the flow: it reuses one
 * BehaviorSubject per guid, reads disk only while that subject is empty, then joins or starts a
 * shared network request. Subjects and in-flight requests live in plain maps keyed by guid.
 */
package fi.selbenix.booklibraryui.feed

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class PodcastProvider(private val podcastMetadataDir: File,
                      private val prefixUrl: URL,
                      private val downloadFactory: UrlDownloadFactory,
                      private val downloadQueue: IUrlDownloadQueue,
                      private val preferences: SharedPreferences,
                      private val networkStateProvider: NetworkStateProvider,
                      private val jsonSerialization: Json,
                      mainExecutor: Executor) {

    private val mainScheduler = Schedulers.from(mainExecutor)
    /**
     * One subject per guid, created on the first podcast() call and dropped once it errors without
     * ever holding a value.
     */
    private val podcasts = mutableMapOf<Guid, BehaviorSubject<Podcast>>()
    /**
     * In-flight downloads, so concurrent callers for the same guid share one request instead of
     * downloading twice.
     */
    private val networkRequests = mutableMapOf<Guid, Single<Optional<Podcast>>>()

    private fun createDownload(guid: Guid) = Single.create<EtagDownload.Result> { emitter ->
        val tempFile = podcastFile(guid, temp = true)
        val finalFile = podcastFile(guid)

        EtagDownload(downloadFactory.downloadToFile(podcastUrl(guid), tempFile),
                     downloadQueue).download(object : EtagDownload.Delegate {

            // The ETag is offered only when the final file exists, so a missing file forces a full
            // download rather than a not-modified answer with nothing on disk.
            override var etag: String?
                get() = if (finalFile.exists()) preferences.getString(preferencesEtagKey(guid), null) else null
                set(etag) = preferences.edit {
                    putString(preferencesEtagKey(guid), etag)
                }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                var downloadResult = result
                if (downloadResult == EtagDownload.Result.SUCCESS) {
                    // If the rename fails, the ETag is cleared so the next request downloads again
                    // instead of being told the old content is unchanged, and the result is
                    // downgraded to FAILED.
                    if (!tempFile.renameTo(finalFile)) {
                        preferences.edit {
                            remove(preferencesEtagKey(guid))
                        }
                        downloadResult = EtagDownload.Result.FAILED
                    }
                }

                // Results other than SUCCESS pass through unchanged.
                emitter.onSuccessIfNotDisposed(downloadResult)
            }

        })
    }

    private fun invalidateSubjectIfNeeded(subject: BehaviorSubject<Podcast>, guid: Guid) {
        // Only a subject that never received a podcast is errored; one already showing data keeps
        // it when a refresh fails.
        if (!subject.hasValue()) {
            subject.onError(Exception("Podcast not found"))
            podcasts.remove(guid)
        }
    }

    private fun podcastFile(guid: Guid, temp: Boolean = false): File {
        val suffix = if (temp) ".temp" else ""
        // For example, guid abc gives abc.json and abc.json.temp in the metadata directory.
        return File(podcastMetadataDir, "$guid.json$suffix")
    }

    private fun podcastUrl(guid: Guid): URL {
        return URL(
            prefixUrl.toAndroidUri()
                .buildUpon()
                .appendPath("$guid.json")
                .build()
                .toString()
        )
    }

    internal fun preferencesEtagKey(guid: Guid): String {
        return "podcast_etag_$guid"
    }

    private fun readPodcast(guid: Guid): Single<Optional<Podcast>> {
        // The disk read and JSON parse run on the io scheduler, and the result is delivered on the
        // main executor.
        return Single.just(guid)
            .observeOn(Schedulers.io())
            .map { guid -> Optional(readPodcastFromDisk(guid)) }
            .observeOn(mainScheduler)
    }

    private fun readPodcastFromDisk(guid: Guid): Podcast? {
        val data = Helpers.loadStringFromDisk(podcastFile(guid))
        // With no file, the stored ETag is cleared so the next download is not conditional.
        if (data == null) {
            preferences.edit {
                remove(preferencesEtagKey(guid))
            }
            return null
        }
        val podcastSpec = try {
            jsonSerialization.decodeFromString<PodcastResponse>(data)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
        // An unparseable file is deleted together with its ETag, so the next download fetches it
        // in full.
        if (podcastSpec == null) {
            Log.warn { "Deleting podcast metadata from disk since it could not be read." }
            podcastFile(guid).delete()
            preferences.edit {
                remove(preferencesEtagKey(guid))
            }
            return null
        }

        return podcastSpec.podcast
    }

    private fun remotePodcast(guid: Guid): Single<Optional<Podcast>> {
        val existingRequest = networkRequests[guid]
        if (existingRequest != null) {
            return existingRequest
        }

        // Offline calls return empty without registering a request.
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            return Single.just(Optional.empty())
        }

        // Only a fresh download is read back from disk; any other result yields empty, so the
        // subject keeps its earlier value.
        val networkRequest = createDownload(guid).flatMap { result ->
            if (result == EtagDownload.Result.SUCCESS) {
                readPodcast(guid)
            } else {
                Single.just(Optional.empty())
            }
        }.cache().doFinally {
            networkRequests.remove(guid)
        }

        networkRequests[guid] = networkRequest

        return networkRequest
    }

    fun podcast(guid: Guid): CurrentValueObservable<Podcast> {
        val subject = podcasts.getOrPut(guid) { BehaviorSubject.create() }
        // The disk read is skipped when the subject already holds a podcast, as on a second call
        // for the same guid.
        Single.just(Unit).flatMap {
            if (!subject.hasValue()) {
                readPodcast(guid)
            } else {
                Single.just(Optional.empty())
            }
        }.observeOn(mainScheduler)
        .map { optionalPodcast ->
            val podcast = optionalPodcast.value
            if (podcast != null) {
                subject.onNext(podcast)
            }
        }
        .flatMap {
            // The remote fetch always follows, even when disk supplied a podcast.
            remotePodcast(guid)
        }
        .observeOn(mainScheduler)
        .subscribeBy(
            onError = { invalidateSubjectIfNeeded(subject, guid) },
            onSuccess = {
                val podcast = it.value
                if (podcast != null) {
                    subject.onNext(podcast)
                } else {
                    // An empty remote result errors the subject only if no disk copy was emitted.
                    invalidateSubjectIfNeeded(subject, guid)
                }
            }
        )

        // Callers wrap the shared subject, so every later call for this guid pushes into the same
        // stream.
        return CurrentValueObservable(subject)
    }
}
