/*
 * Opens an EPUB file as a Readium publication and caches it per guid, together with a navigator
 * factory built for that publication. preparePublication must return true before
 * readiumRequirements gives a non-null result for that guid. clearCachedRequirements drops the
 * entry, so the next preparePublication opens the file again. When DRM keys are passed, a
 * RichieDrmArchiveOpener is handed to the archive opener so the encrypted zip can be read.
 */
package fi.selbenix.booklibraryui.epub3

import android.content.Context
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.io.File
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.asset.DefaultArchiveOpener
import org.readium.r2.shared.util.asset.DefaultFormatSniffer
import org.readium.r2.shared.util.asset.DefaultResourceFactory
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.DefaultPublicationParser

class ReadiumBridge(private val context: Context) {

    private val httpClient = DefaultHttpClient()
    /**
     * Entries are added only by a successful preparePublication and stay until
     * clearCachedRequirements removes them.
     */
    private val cachedPubs = mutableMapOf<Guid, ReadiumRequirements>()

    fun clearCachedRequirements(guid: Guid) {
        cachedPubs.remove(guid)
    }

    suspend fun preparePublication(guid: Guid, file: File, keys: Epub3DrmKeys?): Boolean {

        // A cached guid returns true without looking at file or keys, so new content needs
        // clearCachedRequirements first.
        if(cachedPubs[guid] != null) {
            return true
        }

        // Null keys give an empty opener list, so only the default openers are used.
        val archiveOpener = DefaultArchiveOpener(
                keys?.let { listOf(RichieDrmArchiveOpener(it.iv, it.key)) } ?: listOf()
        )

        val sniffer = DefaultFormatSniffer()

        val resourceFactory = DefaultResourceFactory(context.contentResolver, DefaultHttpClient())

        val assetRetriever = AssetRetriever(resourceFactory, archiveOpener, sniffer)

        // If retrieval fails, nothing is cached and false is returned.
        val asset = when (val assetResult = assetRetriever.retrieve(file)) {
            is Try.Success -> assetResult.value
            is Try.Failure -> {
                val error = assetResult.value
                Log.error("Could not get asset: $error, ${error.cause}")
                return false
            }
        }

        val defaultPublicationParser = DefaultPublicationParser(context, httpClient, assetRetriever, null)
        val publicationOpener = PublicationOpener(defaultPublicationParser)
        val publication = when (val pubResult = publicationOpener.open(asset, credentials = null, allowUserInteraction = false)) {
            is Try.Success -> pubResult.value
            is Try.Failure -> {
                val error = pubResult.value
                Log.error("Could not get publication: $error, ${error.cause}")
                // The asset is closed here because no publication was made from it.
                asset.close()
                return false
            }
        }

        val epubNavigatorFactory = EpubNavigatorFactory(publication = publication)

        cachedPubs[guid] = ReadiumRequirements(
            publication = publication,
            navigatorFactory = epubNavigatorFactory
        )

        return true
    }

    /**
     * Null until preparePublication has succeeded for this guid, or after clearCachedRequirements.
     */
    fun readiumRequirements(guid: Guid): ReadiumRequirements? {
        return cachedPubs[guid]
    }
}
