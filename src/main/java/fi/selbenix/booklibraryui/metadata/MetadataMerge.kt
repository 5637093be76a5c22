package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.common.Guid
import fi.selbenix.common.Log

/**
 * Marries up book / audio guids so [BookMetadata] isn't duplicated for its different formats and instead
 * we use the newly combined [CombinedBookMetadata]
 */
fun mergeMetadataToList(
    metadatasToMerge: Collection<Metadata>,
    metadataSource: Map<Guid, Metadata> = metadatasToMerge.associateBy { it.guid },
): List<Metadata> {
    val list = mutableListOf<Metadata>()
    // Guids already handled on an earlier iteration, as the item itself or as a partner, are
    // skipped, so each format appears only once.
    val itemsThatWereProcessed = mutableMapOf<Guid, Item>()

    metadatasToMerge.forEach { metadataFromFeed ->
        if (itemsThatWereProcessed[metadataFromFeed.guid] == null) {
            // A book with no other formats is passed through unchanged.
            val shouldSkip = (metadataFromFeed is BookMetadata && !metadataFromFeed.hasOtherFormats)

            if (metadataFromFeed !is BookMetadata || shouldSkip) {
                // They're not related, or it was irrelevant to pair
                list.add(metadataFromFeed)
            } else if (metadataFromFeed.hasOtherFormats) {
                //partners
                val partnerGuids = metadataFromFeed.otherFormats
                    ?: run {
                        // No guids of the other formats, nothing to pair with
                        return@forEach
                    }

                // Each format is either this item itself or its partner looked up from the source
                val audioBookMetadata: Item? = (
                    if (metadataFromFeed.hasAudio) {
                        // This item already is the audio format, so no partner lookup is needed.
                        metadataFromFeed
                    } else {
                        // A partner guid missing from metadataSource gives null, as if there were
                        // no partner.
                        partnerGuids.audiobookId?.let { metadataSource[it] }
                    }
                    )?.also { itemsThatWereProcessed[it.guid] = it }

                val epubMetadata: Item? = (
                    if (metadataFromFeed.hasEpub) {
                        metadataFromFeed
                    } else {
                        partnerGuids.epubId?.let { metadataSource[it] }
                    }
                    )?.also { itemsThatWereProcessed[it.guid] = it }

                val epub3Metadata: Item? = (
                    if (metadataFromFeed.hasEpub3) {
                        metadataFromFeed
                    } else {
                        partnerGuids.epub3Id?.let { metadataSource[it] }
                    }
                    )?.also { itemsThatWereProcessed[it.guid] = it }

                val editionMetadata: Item? = (
                    if (metadataFromFeed.hasEdition) {
                        metadataFromFeed
                    } else {
                        partnerGuids.epaperId?.let { metadataSource[it] }
                    }
                    )?.also { itemsThatWereProcessed[it.guid] = it }

                // Prefer epub3, then epub, then the edition as the readable counterpart
                val readableMetadata = epub3Metadata ?: epubMetadata ?: editionMetadata

                // Only a pair with both audio and a readable format is combined; otherwise this item
                // is added on its own, though the formats found stay marked as processed.
                if (audioBookMetadata != null && readableMetadata != null) {
                    // Partners from metadataSource are cast to BookMetadata; a partner of any
                    // other type throws ClassCastException.
                    val combinedBookMetadata = CombinedBookMetadata(
                        audioBookMetadata as BookMetadata,
                        readableMetadata as BookMetadata,
                    )
                    list.add(combinedBookMetadata)
                } else {
                    list.add(metadataFromFeed)
                }
            } else {
                Log.warn { "Unhandled metadata: $metadataFromFeed" }
            }
        }
    }
    return list
}

/**
 * Extension form of [mergeMetadataToList] for call chains.
 */
@JvmName("mergeMetadataToListChained")
fun Collection<Metadata>.mergeMetadataToList(
    metadataSource: Map<Guid, Metadata> = associateBy { it.guid },
): List<Metadata> = mergeMetadataToList(this, metadataSource)
