/*
 * Stores each fetched ad in its own directory under a container directory chosen by the caller.
 * loadAd queues a download to a temporary file. When it completes, the file executor unpacks it
 * with mraid.js and a metadata file, and then the persistent listeners are told. hasLoadedAd,
 * getAd and getAdIdentifiers all recognise a stored ad by that metadata file, which store writes
 * last. Slot ads stay off until setUsesSlotAds builds a SlotAdManager, and analytics events carry
 * the per-installation user token and are POSTed through the same networking queue.
 */
package fi.selbenix.ads

import android.content.Context
import fi.selbenix.ads.interfaces.AdLoading
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.ads.interfaces.SlotListener
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.DateFormats
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import io.reactivex.Single
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's ads: fetches and stores ad packages (each in its own directory under a container
 * directory), picks slot ads through the downloaded selector script, keeps the global persisted
 * parameters ad pages use, and sends the SDK's analytics events.
 *
 * An ad package at its URL is a zip archive of the ad's files with index.html at its root, or a
 * single HTML page. Listener calls come on the main thread.
 */
class AdManager private constructor(
    context: Context,
    private val applicationIdentifier: String,
    storageOption: StorageOption,
    private val appdataNetworking: AppdataNetworking,
) : AdLoading, AdManagerInternal, AdManagerListening, SlotAds, IAnalyticsLogger {

    /** Told about every ad fetch that ends, in any container. */
    interface PersistentListener {
        fun onLoaded(identifier: String, directory: File)
        fun onLoadFailed(identifier: String, directory: File)
    }

    /**
     * Keeping the application context means the instance held in the companion object never keeps
     * a passed-in Activity alive.
     */
    private val context: Context = context.applicationContext
    /**
     * With EXTERNAL, a null from sdCardFilesDir falls back to the internal filesDir. Global
     * parameters, slot files and mraid.js all go under "richie-ads" of whichever directory was
     * picked.
     */
    private val rootDirectory: File = File(
        (if (storageOption == StorageOption.EXTERNAL) StorageOption.sdCardFilesDir(this.context) else null)
            ?: this.context.filesDir,
        "richie-ads"
    )
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners from inside a
     * callback without breaking the loop.
     */
    private val persistentListeners = CopyOnWriteArrayList<PersistentListener>()
    private val slotListeners = CopyOnWriteArrayList<SlotListener>()

    /** The key/value store that ad pages and the selector script share. */
    val globalParameters: KeyValueStore =
        KeyValueStore(File(rootDirectory, "global-parameters.json"), ExecutorPool.fsExecutor, NormalClock())

    /**
     * This stays null until setUsesSlotAds. Every slot call goes through ?., so before that
     * nextFlightForSlot returns null, isDownloadingSlotAds returns false and display reports are
     * dropped.
     */
    private var slotAdManager: SlotAdManager? = null

    /** The queue for the HTTP requests ad pages make through the app. */
    internal val nativeRequestQueue: IUrlDownloadQueue
        get() = appdataNetworking

    /** Turns slot ads on: loads the stored selector script, then fetches the current one. */
    fun setUsesSlotAds() {
        // A second call returns here, so one manager builds one SlotAdManager and requests the
        // selector URL once.
        if (slotAdManager != null) return
        // The download is only built here and handed to SlotAdSelectorDownloader rather than
        // queued directly.
        val selectorDownload = appdataNetworking.downloadToMemory(UrlProvider.adSelectorUrl(context, applicationIdentifier))
        slotAdManager = SlotAdManager(
            SlotAdFiles(File(rootDirectory, "slot-selector")),
            SlotAdSelectorDownloader(appdataNetworking, selectorDownload),
            File(rootDirectory, "slot-ads"),
            this,
            this,
            this,
            globalParameters,
            object : SlotAdManager.Listener {
                // Injection of the selector needs nothing here; only the end of all slot ad
                // downloads is passed on to the slot listeners.
                override fun onAdSelectorInjected() = Unit

                override fun onAllAdsComplete() {
                    slotListeners.forEach { it.slotAdsDownloaded() }
                }
            }
        )
    }

    override fun nextFlightForSlot(slot: String): SlotAdFlight? = slotAdManager?.nextFlightForSlot(slot)

    /**
     * Each flight is reported at most once, and never after it was invalidated. The flag is set
     * before the call, so a repeated didAppear from AdView does not report the same flight again.
     */
    internal fun flightDidDisplay(flight: SlotAdFlight) {
        if (flight.isValid && !flight.didReportDisplay) {
            flight.didReportDisplay = true
            slotAdManager?.onAdDidDisplay(flight.ad, flight.slot)
        }
    }

    /** A device identifier for ad and analytics servers, made once per installation. */
    fun getUserToken(context: Context): Single<String> = Single.fromCallable {
        // The first call makes a random UUID and stores it with apply(); every later call reads
        // that stored value back. The preferences come from the context argument, not from the
        // manager's own context.
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences.getString(USER_TOKEN_KEY, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(USER_TOKEN_KEY, it).apply()
        }
    }

    /** Sends an analytics event, e.g. type "book", hierarchy ["book","page","display"]. */
    fun addAnalyticsEvent(type: String, hierarchy: JSONArray, data: JSONObject) {
        // Single.fromCallable runs on the subscribing thread, so blockingGet reads the preferences
        // on the caller's thread. The timestamp uses the first pattern returned by
        // DateFormats.formats().
        val event = JSONObject()
            .put("type", type)
            .put("hierarchy", hierarchy)
            .put("data", data)
            .put("app_id", applicationIdentifier)
            .put("user_token", getUserToken(context).blockingGet())
            .put("timestamp", DateFormats.formats().first().format(Date()))
        val download = appdataNetworking.downloadToMemory(UrlProvider.analyticsUrl(context, applicationIdentifier))
        download.requestMethod = URLDownload.RequestMethod.POST
        download.setContentType(ContentType.JSON)
        download.bytesToUpload = event.toString().toByteArray(Charsets.UTF_8)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, completed: Boolean, error: Exception?) {
                // Integer division makes any 2xx status count as sent: 204/100 is 2, but 404/100
                // is 4. A download that never completed is logged whatever its status.
                if (!completed || download.httpStatusCode / 100 != 2) {
                    Log.warn("Analytics event not sent: HTTP ${download.httpStatusCode} $error")
                }
            }
        })
        appdataNetworking.queueDownload(download)
    }

    /**
     * AdView passes this manager to MraidWebViewWrapper as its analytics logger, so events from ad
     * pages end up sent by addAnalyticsEvent.
     */
    override fun logEvent(type: String, hierarchy: JSONArray, data: JSONObject) = addAnalyticsEvent(type, hierarchy, data)

    // AdLoading

    override fun hasLoadedAd(identifier: String, directory: File): Boolean = metadataFile(directory, identifier).exists()

    /**
     * For directory /c and identifier a1, this reads /c/a1/.richie-ad.json and returns an Ad whose
     * directory is /c/a1, so its indexFile is /c/a1/index.html. The identifier comes from the
     * stored "id", not from the argument.
     */
    override fun getAd(identifier: String, directory: File): Ad? {
        // A missing metadata file means the ad is absent or was never fully stored, and gives
        // null.
        val metadata = metadataFile(directory, identifier).takeIf { it.exists() } ?: return null
        return try {
            val json = JSONObject(metadata.readText())
            // An empty "url" gives a null remoteURL. A malformed one throws, and the catch below
            // turns that into null as well.
            Ad(json.getString("id"), json.optString("url").takeIf { it.isNotEmpty() }?.let { URL(it) }, metadata.parentFile!!)
        } catch (e: Exception) {
            Log.warn("Unreadable ad metadata $metadata: $e")
            null
        }
    }

    override fun loadAd(identifier: String, url: URL, byteSize: Long, directory: File) {
        // The temporary file sits in the container beside the ad directories. getAdIdentifiers
        // skips it, because it is a plain file with no metadata file inside.
        val temporary = File(directory, ".download-$identifier")
        val download = appdataNetworking.downloadToFile(url, temporary)
        // Each fetch starts the temporary file from scratch instead of resuming a partial one.
        download.setCanTryResume(false)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, completed: Boolean, error: Exception?) {
                // Unpacking runs on the file executor, away from the download callback. The &&
                // short-circuits, so store runs only for completed 2xx downloads, while the
                // temporary file is deleted in every case.
                ExecutorPool.fsExecutor.execute {
                    val stored = completed && download.httpStatusCode / 100 == 2 &&
                        store(identifier, url, temporary, directory)
                    temporary.delete()
                    if (!stored) Log.warn("Ad $identifier not loaded from $url: HTTP ${download.httpStatusCode} $error")
                    // Listeners are told only after the files are in place or removed, so an
                    // onLoaded receiver can open the ad at once.
                    ExecutorPool.uiExecutor.execute {
                        persistentListeners.forEach {
                            if (stored) it.onLoaded(identifier, directory) else it.onLoadFailed(identifier, directory)
                        }
                    }
                }
            }
        })
        appdataNetworking.queueDownload(download)
    }

    override fun deleteAd(identifier: String, directory: File) {
        // Removing the whole ad directory also removes its metadata, so hasLoadedAd and getAd
        // report it gone.
        File(directory, identifier).deleteRecursively()
    }

    fun deleteContainer(directory: File) {
        // This removes every ad in the container, together with any temporary downloads still
        // lying in it.
        directory.deleteRecursively()
    }

    /**
     * A missing or unreadable container makes listFiles return null, which gives an empty list.
     * Only subdirectories holding a metadata file are counted, and each is named by its directory.
     */
    override fun getAdIdentifiers(directory: File): List<String> =
        directory.listFiles()?.filter { File(it, METADATA_FILE_NAME).exists() }?.map { it.name }.orEmpty()

    // AdManagerListening

    override fun addPersistentListener(listener: PersistentListener) {
        persistentListeners.add(listener)
    }

    fun removePersistentListener(listener: PersistentListener) {
        persistentListeners.remove(listener)
    }

    override fun addSlotListener(listener: SlotListener) {
        slotListeners.add(listener)
    }

    override fun removeSlotListener(listener: SlotListener) {
        slotListeners.remove(listener)
    }

    /** Unpacks the fetched file into directory/identifier, with mraid.js beside the ad's page. */
    private fun store(identifier: String, url: URL, fetched: File, directory: File): Boolean = try {
        // Any earlier copy is wiped first, so a reload replaces the ad's files instead of merging
        // old and new ones.
        val adDirectory = File(directory, identifier)
        adDirectory.deleteRecursively()
        // If mkdirs fails, check throws IllegalStateException, which the catch below turns into
        // false.
        check(adDirectory.mkdirs()) { "Could not create $adDirectory" }
        // A fetched file that is not a zip archive is taken to be the ad's single page.
        if (isZip(fetched)) unzip(fetched, adDirectory) else fetched.copyTo(File(adDirectory, "index.html"))
        // overwrite is true because an archive may carry its own mraid.js; the shared copy
        // replaces it.
        getMraidFile().copyTo(File(adDirectory, "mraid.js"), overwrite = true)
        // The metadata is written last, so a failure at any earlier step leaves no metadata and
        // the ad does not count as loaded.
        File(adDirectory, METADATA_FILE_NAME).writeText(JSONObject().put("id", identifier).put("url", url.toString()).toString())
        true
    } catch (e: Exception) {
        Log.warn("Could not store ad $identifier: $e")
        // This removes whatever was unpacked before the failure, leaving no half-stored ad behind.
        File(directory, identifier).deleteRecursively()
        false
    }

    /**
     * Zip archives begin with the bytes "PK". A file shorter than two bytes, or with any other
     * start, is treated as a page.
     */
    private fun isZip(file: File): Boolean =
        file.inputStream().use { stream -> ByteArray(2).let { stream.read(it) == 2 && it[0] == 'P'.code.toByte() && it[1] == 'K'.code.toByte() } }

    private fun unzip(archive: File, destination: File) {
        // The trailing separator keeps a sibling such as /c/a1x from passing the startsWith test
        // meant for /c/a1.
        val root = destination.canonicalPath + File.separator
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val target = File(destination, entry.name)
                // An entry such as ../a2/index.html resolves outside the ad directory. It throws
                // here, and store then deletes the partly unpacked ad and returns false.
                if (!target.canonicalPath.startsWith(root)) throw IOException("Bad entry ${entry.name}")
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    // Parent directories are created here because an archive may list files
                    // without separate directory entries.
                    target.parentFile?.mkdirs()
                    // zip.copyTo reads only to the end of the current entry, so each file gets
                    // just its own bytes.
                    target.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    private fun metadataFile(directory: File, identifier: String) = File(File(directory, identifier), METADATA_FILE_NAME)

    // Reached through reflection by the SDK parts (AdsPrivateApi).

    @Suppress("unused")
    private fun getAppdataNetworking(): AppdataNetworking = appdataNetworking

    @Suppress("unused")
    private fun getApplicationIdentifier(): String = applicationIdentifier

    /**
     * This returns false while slot ads are off.
     */
    @Suppress("unused")
    private fun isDownloadingSlotAds(): Boolean = slotAdManager?.isDownloadingAds ?: false

    /** The page script of MRAID content, kept in the ads directory. */
    private fun getMraidFile(): File {
        // The asset is copied on first need and then reused for every ad stored later.
        val file = File(rootDirectory, "mraid.js")
        if (!file.exists()) {
            // The root directory is created here because this may be the first write into it.
            rootDirectory.mkdirs()
            context.assets.open(MRAID_ASSET).use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        return file
    }

    companion object {
        private const val PREFERENCES_NAME = "richie-ads"
        private const val USER_TOKEN_KEY = "user_token"
        private const val METADATA_FILE_NAME = ".richie-ad.json"
        private const val MRAID_ASSET = "richie/mraid.js"

        /**
         * Volatile makes an instance created on one thread visible to AdView on the main thread.
         * Each create replaces it, so the most recently created manager is the one that gets slot
         * display reports.
         */
        @Volatile
        private var instance: AdManager? = null

        /** The AdManager made last; AdView reports slot ad displays to it. */
        internal fun currentInstance(): AdManager? = instance

        @JvmStatic
        fun create(
            context: Context,
            applicationIdentifier: String,
            storageOption: StorageOption,
            appdataNetworking: AppdataNetworking,
        ): AdManager = AdManager(context, applicationIdentifier, storageOption, appdataNetworking).also { instance = it }
    }
}
