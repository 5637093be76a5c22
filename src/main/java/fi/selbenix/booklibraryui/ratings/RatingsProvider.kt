/*
 * Keeps community rating summaries and the user's own ratings for books in memory, backed by two
 * feed files on disk. Construction starts a background read and parse of both files, and results
 * are applied on the main executor. refresh waits until that first load has finished before
 * downloading. A successful download re-reads the files through the same path. Posting ratings
 * uploads them, patches the in-memory map and then refreshes. Fields are written only from
 * main-executor callbacks, and the disk and parse work runs on the background executor.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import fi.selbenix.booklibraryui.FileProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Contains rating data, and refreshes it as needed.
 */
class RatingsProvider(
    context: Context,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    preferences: SharedPreferences,
    private val tokenProvider: TokenProvider,
    private val gson: Gson,
    private val backgroundExecutor: Executor,
    private val mainExecutor: Executor,
    private val bookLibrary: BookLibrary
) {
    private val ratingsFeedFile = FileProvider.ratingsFeedFile(context, context.filesDir)
    private val userRatingsFeedFile = FileProvider.userRatingsFeedFile(context, context.filesDir)
    private val ratingsDownload =
        RatingsDownload(ratingsFeedFile, userRatingsFeedFile, downloadFactory, downloadQueue, preferences)
    private val ratingUpload =
        RatingUpload(downloadFactory, downloadQueue, tokenProvider)
    /**
     * Set once, after the first disk load has been applied; refresh queues its download behind it.
     */
    private val cachedRatingsLoaded = ProviderSingleWrapper<Boolean>()
    /**
     * Created for each download; clearUserRatings sets it to true so that the load that follows
     * drops user ratings instead of adopting them.
     */
    private var cancelToken: ProviderSingleWrapper<Boolean>? = null
    private var ratingsSummaries: RatingsSummariesResponse? = null
    private var userRatings: Map<Guid, Int>? = null

    init {
        loadCachedSummaries()
    }


    fun setPrefixUrl(prefixUrl: URL) {
        ratingsDownload.setPrefixUrl(prefixUrl)
        ratingUpload.setPrefixUrl(prefixUrl)
    }

    /**
     * The download receives whether summaries and user ratings are already in memory, so it waits
     * for the cached load to make those flags meaningful.
     */
    fun refresh(): Single<EtagDownload.Result> {
        val subject = SingleSubject.create<EtagDownload.Result>()
        cachedRatingsLoaded.get {
            downloadRatingsSummaries(subject)
        }
        return subject
    }

    /**
     * Each upload must succeed before any in-memory rating changes; a single failed upload fails
     * the returned Single.
     */
    fun postRating(guids: Collection<Guid>, rating: Int): Single<Unit> {
        val singles = guids.map { guid -> ratingUpload.sendRating(guid, rating) }
        return Single.zip(singles) {
            guids.forEach { guid ->
                updateInMemoryRating(guid, rating)
            }
            refreshRatingsWithLibraryUpdate()
        }
    }

    private fun refreshRatingsWithLibraryUpdate() {
        refresh().subscribeBy {
            if (it == EtagDownload.Result.SUCCESS) {
                bookLibrary.notifyListenersOnLibraryUpdated()
            }
        }
    }

    private fun updateInMemoryRating(guid: Guid, rating: Int) {
        // If no user ratings have been loaded yet, the chain yields null and the map stays null
        // until a later load fills it. Otherwise a copy with the new entry replaces the map.
        userRatings = userRatings?.toMutableMap()?.apply {
            this[guid] = rating
        }
        bookLibrary.notifyListenersOnLibraryUpdated()
    }

    fun rating(guid: Guid): Rating? {
        val summary = ratingsSummaries?.summaries?.get(guid)
        val userRating = userRatings?.get(guid)
        // Null only when the book has neither a summary nor a user rating; either half of Rating
        // may be null.
        return if (summary != null || userRating != null) Rating(summary, userRating) else null
    }

    fun clearUserRatings() {
        cancelToken?.set(true)
        userRatings = null
        // The file is deleted on the background executor, so a load already running may still read
        // the old contents; cancelToken covers that case.
        backgroundExecutor.execute {
            userRatingsFeedFile.delete()
        }
    }

    private fun downloadRatingsSummaries(subject: SingleSubject<EtagDownload.Result>) {
        cancelToken = ProviderSingleWrapper()
        tokenProvider.token(
            TokenProvider.RequestReason.NoToken(),
            TokenProvider.TokenRequestTrigger.USER_RATINGS_GET
        ) { token ->
            ratingsDownload.download(ratingsSummaries != null, userRatings != null, token) { result ->
                if (result == EtagDownload.Result.SUCCESS) {
                    // A successful download is applied by re-reading both feed files. Any other
                    // result completes the subject at once and leaves memory unchanged.
                    loadCachedSummaries(subject, result)
                } else {
                    subject.onSuccess(result)
                }
            }
        }
    }

    /**
     * Called with no arguments from init, where no subject is waiting.
     */
    private fun loadCachedSummaries(
        subject: SingleSubject<EtagDownload.Result>? = null,
        result: EtagDownload.Result? = null
    ) {
        backgroundExecutor.execute {
            val summariesJson = Helpers.loadStringFromDisk(ratingsFeedFile)
            // Unreadable or malformed JSON becomes null rather than throwing.
            val summaries = try {
                gson.fromJson(summariesJson, RatingsSummariesResponse::class.java)
            } catch (e: Exception) {
                null
            }
            val userRatingsJson = Helpers.loadStringFromDisk(userRatingsFeedFile)
            val userRatings = try {
                gson.fromJson(userRatingsJson, UserRatingsResponse::class.java)
            } catch (e: Exception) {
                null
            }
            mainExecutor.execute {
                // A summaries file that fails to parse keeps the previous summaries in memory.
                if (summaries != null) {
                    this@RatingsProvider.ratingsSummaries = summaries
                }

                // The field is cleared before clearUserRatings runs, so that call finds no token
                // to set again.
                val cancelToken = cancelToken
                this.cancelToken = null
                if (cancelToken?.get() == true) {
                    clearUserRatings()
                } else if (userRatings != null) {
                    this@RatingsProvider.userRatings = userRatings.ratings
                }

                // The guard lets later reloads pass through without setting the wrapper a second
                // time.
                if (!cachedRatingsLoaded.isSet) {
                    cachedRatingsLoaded.set(true)
                }
                if (result != null && subject != null) {
                    subject.onSuccess(result)
                }
            }
        }
    }
}
