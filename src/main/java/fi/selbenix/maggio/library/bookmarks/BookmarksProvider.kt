/*
 * Keeps a user's bookmark list in step with a remote endpoint, caching the last fetched list in
 * SharedPreferences and laying pending local edits over it. load sends a bearer-token GET, with
 * the last ETag when there is one, then parses the JSON body, persists it and passes the merged
 * list to the stored completion. addBookmark and removeBookmark send POST and DELETE requests,
 * mark the bookmark as pending and raise editRequestsCount until their response arrives, then call
 * refresh on success. While any edit is in flight, load results are dropped and refresh does
 * nothing. A 403 asks AuthorizationTokenRefresher for a new token and repeats the same call if
 * that succeeds.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher

import java.net.URL

class BookmarksProvider(
    private val url: URL,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val userProfile: UserProfile,
    private val authorizationTokenRefresher: AuthorizationTokenRefresher
) : BookmarksGateway {

    /**
     * Bookmarks sent to the server whose response has not come back yet; lastBookmarks shows them
     * ahead of the cached list.
     */
    private val bookmarksBeingAdded: MutableList<Bookmark> = ArrayList()
    /**
     * Bookmarks whose DELETE is still pending; lastBookmarks hides cached entries equal to these.
     */
    private val bookmarksBeingRemoved: MutableList<Bookmark> = ArrayList()
    /**
     * Sent as If-None-Match on the next load; it is set only after a 200 or 206 body parses, and
     * reset by clear.
     */
    private var eTag: String? = null

    private var _lastBookmarks: List<Bookmark>? = null
    /**
     * With no pending edits this is the cache as is, possibly null. Otherwise it builds a new list
     * with additions first, then each cached entry not being removed: cached [A, B], adding C,
     * removing B gives [C, A]. A null cache with pending edits yields just the additions.
     */
    val lastBookmarks: List<Bookmark>?
        get() {
            return if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
                _lastBookmarks
            } else {
                val bookmarks = ArrayList<Bookmark>()
                bookmarks.addAll(bookmarksBeingAdded)
                _lastBookmarks?.forEach {
                    if (!bookmarksBeingRemoved.contains(it)) {
                        bookmarks.add(it)
                    }
                }
                bookmarks
            }
        }
    /**
     * Set by each load and read through this@BookmarksProvider, so the callback from the latest
     * load, including refresh's empty one, is the one invoked.
     */
    private lateinit var completion: (List<Bookmark>?) -> Unit
    /**
     * Raised before an edit is queued and lowered first thing in its listener.
     */
    private var editRequestsCount = 0

    init {
        loadPersistedBookmarks()
    }

    /**
     * A missing token is only logged; the download is still returned, just without an
     * Authorization header.
     */
    private fun createDownload(): URLDownload {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        userProfile.getAuthorization()?.let {
            download.setRequestHeader("Authorization", "Bearer $it")
        } ?: run {
            Log.error("Authorization token is needed to access bookmarks endpoint")
        }
        return download
    }

    data class BookmarksResponse(
        @SerializedName("bookmarks")
        val bookmarks: List<Bookmark>
    )

    private fun loadPersistedBookmarks() {
        val type = object : TypeToken<List<Bookmark>>() {}.type
        /**
         * On first run the preference is absent and Gson returns null for a null string, so the
         * cache stays null.
         */
        _lastBookmarks = Gson().fromJson(preferences.getString("saved_bookmarks", null), type)
    }

    private fun persistBookmarks() {
        preferences.edit {
            // A null cache is written as "null", which reads back as null in
            // loadPersistedBookmarks.
            putString("saved_bookmarks", Gson().toJson(_lastBookmarks))
        }
    }

    /**
     * Only memory state is reset; the copy in preferences and editRequestsCount are left as they
     * are.
     */
    fun clear() {
        _lastBookmarks = null
        eTag = null
        bookmarksBeingAdded.clear()
        bookmarksBeingRemoved.clear()
    }

    fun load(completion: (List<Bookmark>?) -> Unit) {
        this.completion = completion
        val download = createDownload()
        // A 304 answer to this lands in the else branch, is not 403, so the response stays null
        // and completion gets the cached list.
        eTag?.let {
            download.setRequestHeader("If-None-Match", it)
        }
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(currentDownload: URLDownload, success: Boolean, e: Exception?) {
                // Results are ignored while add/remove requests are still pending
                if (editRequestsCount > 0) {
                    return
                }
                var response: BookmarksResponse? = null
                // Only 200 and 206 are parsed; any other status, 2xx or not, leaves the cache
                // untouched.
                if (success && (currentDownload.getHttpStatusCode() == 200 || currentDownload.getHttpStatusCode() == 206)) {
                    try {
                        val type = object : TypeToken<BookmarksResponse>() {}.type
                        response = Gson().fromJson(currentDownload.getResponseAsUTF8String(), type)
                        // The ETag moves only after parsing succeeds, so a bad body is not skipped
                        // by the next conditional request.
                        eTag = currentDownload.getEtag()
                    } catch (e: Exception) {
                        Log.error(e)
                        response = null
                    }
                } else {

                    // A successful token refresh re-runs load with this call's completion; a
                    // failed one reports the current merged list.
                    if (currentDownload.getHttpStatusCode() == 403) {
                        authorizationTokenRefresher.refresh { success ->
                            if (success) {
                                load(completion)
                            } else {
                                Log.error("Authorization token failed with http status code: ${currentDownload.httpStatusCode}")
                                this@BookmarksProvider.completion(lastBookmarks)
                            }
                        }
                        return
                    }
                }

                // The cache and its persisted copy change only when a body was parsed.
                response?.let {
                    _lastBookmarks = it.bookmarks
                    persistBookmarks()
                }
                this@BookmarksProvider.completion(lastBookmarks)
            }
        })
        downloadQueue.queueDownload(download)
    }

    /**
     * Skipped during edits because load would drop the result anyway; each edit's listener calls
     * it again once it completes.
     */
    fun refresh() {
        if (editRequestsCount > 0) {
            return
        }
        load {

        }
    }

    /**
     * Goes through the merged view, so a pending add already counts as bookmarked and a pending
     * remove does not.
     */
    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean {
        if (lastBookmarks == null) {
            return false
        }

        return lastBookmarks?.any { it.issueUuid == issueUuid && it.pageNumber == pageNumber } ?: false
    }

    override fun addBookmark(
        pageNumber: Int,
        title: String,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"
        val gson = Gson()
        // Request body has the keys description, issue_uuid and page_number.
        val json: String = gson.toJson(hashMapOf<String, Any>(
            "description" to title,
            "issue_uuid" to issueUuid,
            "page_number" to pageNumber
        ))
        download.bytesToUpload = json.toByteArray()

        val bookmark = Bookmark(title, issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(currentDownload: URLDownload, success: Boolean, exception: Exception?) {
                // Lowered before refresh so that, when this was the last pending edit, refresh is
                // not skipped.
                editRequestsCount = editRequestsCount.dec()
                bookmarksBeingAdded.remove(bookmark)
                // Any 2xx counts as success; for example 201 / 100 = 2.
                if (success && currentDownload.getHttpStatusCode() / 100 == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (currentDownload.getHttpStatusCode() == 403) {
                    // The retry goes back through addBookmark, which counts the edit and marks it
                    // pending again.
                    authorizationTokenRefresher.refresh { success ->
                        if (success) {
                            addBookmark(pageNumber, title, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${currentDownload.httpStatusCode}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })
        // Counted and marked before queuing, so lastBookmarks shows the bookmark at once and any
        // load finishing meanwhile is ignored.
        editRequestsCount++
        bookmarksBeingAdded.add(bookmark)
        downloadQueue.queueDownload(download)
    }

    override fun removeBookmark(
        pageNumber: Int,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.DELETE
        download.contentType = "application/json"
        val gson = Gson()
        val bookmarks = ArrayList<HashMap<String, Any>>()
        bookmarks.add(hashMapOf<String, Any>(
            "issue_uuid" to issueUuid,
            "page_number" to pageNumber
        ))
        // Body takes the form {"deletions": [{"issue_uuid": ..., "page_number": ...}]}.
        val hashMap = hashMapOf<String, Any>("deletions" to bookmarks)
        val json: String = gson.toJson(hashMap)
        download.bytesToUpload = json.toByteArray()

        // Built with an empty title; lastBookmarks hides cached entries equal to it by Bookmark
        // equality.
        val bookmark = Bookmark("", issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(currentDownload: URLDownload, success: Boolean, exception: Exception?) {
                // Lowered before refresh, as in addBookmark, so the final pending edit's refresh
                // actually runs.
                editRequestsCount = editRequestsCount.dec()
                bookmarksBeingRemoved.remove(bookmark)
                if (success && currentDownload.getHttpStatusCode() / 100 == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (currentDownload.getHttpStatusCode() == 403) {
                    authorizationTokenRefresher.refresh { success ->
                        if (success) {
                            removeBookmark(pageNumber, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${currentDownload.httpStatusCode}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })
        editRequestsCount++
        bookmarksBeingRemoved.add(bookmark)
        downloadQueue.queueDownload(download)
    }
}
