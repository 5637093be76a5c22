/*
 * Tracks reading-position sync for one user: a server snapshot, the user's key, device keys per
 * user, local positions per content, and queued uploads. The current device key is looked up as
 * deviceKeys[userKey]. Upload preparation splits each local position into one uploadable entry per
 * media part, puts queued entries first, and keeps one entry per server content id. After an
 * upload, localPositionsWithUploadedRemoved strips the parts that match what was sent. The query
 * methods read the server snapshot, either for this device's newest entries or for other devices'
 * entries newer than this device's.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator

import java.util.Date
import java.util.UUID

data class PositionSyncState(
    val serverState: ServerState? = null,
    val userKey: String? = null,
    val deviceKeys: Map<String, String> = emptyMap(),
    val localPositions: Map<UUID, Position> = emptyMap(),
    val localPositionsWaitingForUpload: List<UploadablePosition> = emptyList(),
    val hasScheduledUpload: Boolean = false,
    val previousUpload: Long? = null
) {
    /**
     * A single filter pass does two jobs: it keeps other devices' entries for this content and
     * media type, and it records this device's entry. Only entries strictly newer than this
     * device's time survive, sorted newest first. Example: this device at t=100 and others at t=90
     * and t=150 leaves only t=150.
     */
    private fun contentPositionsOnOtherDevices(contentId: UUID, mediaType: MediaType): List<ContentPosition> {
        // Without a server snapshot, no device has a position to offer.
        val serverState = serverState ?: return emptyList()
        val currentDeviceKey = currentDeviceKey

        var positionOnCurrentDevice: ContentPosition? = null
        val serverContentId = ServerContentId(contentId, mediaType)
        val positionsOnOtherDevices = serverState.contentPositions.positions.filter { contentPosition ->
            if (contentPosition.serverContentId == serverContentId) {
                if (contentPosition.deviceKey == currentDeviceKey) {
                    // If this device has several matching entries, the last one in list order is
                    // the one kept.
                    positionOnCurrentDevice = contentPosition
                    false
                } else {
                    true
                }
            } else {
                false
            }
        }
        // When this device has no entry, the epoch is the baseline, so any later other-device
        // entry qualifies.
        val epochDate = Date(0)
        val positionsOnOtherDevicesNewerThanCurrentDevice = positionsOnOtherDevices.filter { contentPosition ->
            contentPosition.time > (positionOnCurrentDevice?.time ?: epochDate)
        }
        return positionsOnOtherDevicesNewerThanCurrentDevice
            .sortedByDescending { it.time }
    }

    /**
     * Each media part of a local position becomes its own entry carrying only that part, keyed by
     * content id plus media type. Example: a local position with audio and epub yields an AUDIO
     * entry and an EPUB entry. Without a user key or a device key the result is empty.
     */
    private fun getUploadableLocalPositions(): List<UploadablePosition> {
        val userKey = userKey
        val currentDeviceKey = currentDeviceKey
        if (userKey == null || currentDeviceKey == null) {
            return emptyList()
        }

        return localPositions
            .flatMap { (id, position) ->
                buildList {
                    if (position.audio != null) {
                        add(
                            UploadablePosition(
                                deviceKey = currentDeviceKey,
                                contentId = ServerContentId(id = id, mediaType = MediaType.AUDIO),
                                position = Position(epub = null, audio = position.audio, epub3 = null),
                                userKey = userKey
                            )
                        )
                    }
                    if (position.epub != null) {
                        add(
                            UploadablePosition(
                                deviceKey = currentDeviceKey,
                                contentId = ServerContentId(id = id, mediaType = MediaType.EPUB),
                                position = Position(epub = position.epub, audio = null, epub3 = null),
                                userKey = userKey
                            )
                        )
                    }
                    if (position.epub3 != null) {
                        add(
                            UploadablePosition(
                                deviceKey = currentDeviceKey,
                                contentId = ServerContentId(id = id, mediaType = MediaType.EPUB3),
                                position = Position(epub = null, audio = null, epub3 = position.epub3),
                                userKey = userKey
                            )
                        )
                    }
                }
            }
    }

    val allPositionsForUpload: List<UploadablePosition>
        get() {
        // Queued entries come first, so the filter below keeps a queued entry over a freshly
        // derived one for the same server content id.
        val localUploadablePositions = localPositionsWaitingForUpload + getUploadableLocalPositions()
        val seenIds = mutableSetOf<ServerContentId>()
        // Set.add returns false for an id already seen, so only the first entry per content id and
        // media type passes.
        return localUploadablePositions.filter { position ->
            seenIds.add(position.contentId)
        }
    }

    /**
     * This is null when there is no user key or no device key is mapped for it.
     */
    val currentDeviceKey: String?
        get() {
        val userKey = userKey ?: return null
        return deviceKeys[userKey]
    }

    /**
     * The result holds only content ids that appear in the upload queue, and unqueued local
     * positions are not carried over. A media part is cleared only if it still equals the queued
     * value, so a part changed after queuing stays. Example: local audio A1 and epub E2 with
     * queued audio A1 leaves only epub E2.
     */
    val localPositionsWithUploadedRemoved: Map<UUID, Position>
        get() {
        val updatedLocalPositions = mutableMapOf<UUID, Position>()
        val visitedIds = mutableSetOf<UUID>()
        // The first pass for a content starts from the stored local position; later passes for the
        // same content continue from the map being built.
        for (positionForUpload in localPositionsWaitingForUpload) {
            // With no local position the entry is skipped. Later queue entries for that id then
            // read the still-empty built map and are skipped too.
            val latestLocalPosition = (
                if (visitedIds.add(positionForUpload.contentId.id)) localPositions[positionForUpload.contentId.id]
                else updatedLocalPositions[positionForUpload.contentId.id]
                ) ?: continue
            var audioPositionLeft = latestLocalPosition.audio
            var epubPositionLeft = latestLocalPosition.epub
            var epub3PositionLeft = latestLocalPosition.epub3

            if (latestLocalPosition.audio != null &&
                positionForUpload.position.audio != null &&
                latestLocalPosition.audio == positionForUpload.position.audio
            ) {
                audioPositionLeft = null
            }
            if (latestLocalPosition.epub != null &&
                positionForUpload.position.epub != null &&
                latestLocalPosition.epub == positionForUpload.position.epub
            ) {
                epubPositionLeft = null
            }
            if (latestLocalPosition.epub3 != null &&
                positionForUpload.position.epub3 != null &&
                latestLocalPosition.epub3 == positionForUpload.position.epub3
            ) {
                epub3PositionLeft = null
            }

            // An entry is written only while at least one part remains, and a fully uploaded
            // content is dropped.
            if (audioPositionLeft != null || epubPositionLeft != null || epub3PositionLeft != null) {
                updatedLocalPositions[positionForUpload.contentId.id] =
                    Position(epub = epubPositionLeft, audio = audioPositionLeft, epub3 = epub3PositionLeft)
            } else {
                updatedLocalPositions.remove(positionForUpload.contentId.id)
            }
        }

        return updatedLocalPositions
    }

    /**
     * This takes the newest other-device entry that has an audio part and that is newer than this
     * device's own entry.
     */
    fun latestAudioPositionOnOtherDevice(contentId: UUID): fi.selbenix.booklibraryui.audiobooks.Position? {
        return contentPositionsOnOtherDevices(contentId, MediaType.AUDIO)
            .mapNotNull { it.position.audio }
            .firstOrNull()
            ?.position
    }

    /**
     * This device's newest audio entry for the content is read from the server snapshot, with no
     * comparison against other devices.
     */
    fun latestAudioPositionOnThisDevice(contentId: UUID): fi.selbenix.booklibraryui.audiobooks.Position? {
        val currentDeviceKey = currentDeviceKey ?: return null
        return serverState?.contentPositions?.positions
            ?.filter { it.deviceKey == currentDeviceKey }
            ?.filter { it.serverContentId == ServerContentId(contentId, MediaType.AUDIO) }
            ?.sortedByDescending { it.time }
            ?.mapNotNull { it.position.audio?.position }
            ?.firstOrNull()
    }

    /**
     * This uses the same newer-than-this-device rule as the audio lookup, applied to the EPUB3
     * entries.
     */
    fun latestEpub3PositionOnOtherDevice(contentId: UUID): Epub3Locator? {
        return contentPositionsOnOtherDevices(contentId, MediaType.EPUB3)
            .mapNotNull { it.position.epub3 }
            .firstOrNull()
            ?.locator
    }

    /**
     * This is the newest EPUB3 locator this device stored on the server for the content.
     */
    fun latestEpub3PositionOnThisDevice(contentId: UUID): Epub3Locator? {
        val currentDeviceKey = currentDeviceKey ?: return null
        return serverState?.contentPositions?.positions
            ?.filter { it.deviceKey == currentDeviceKey }
            ?.filter { it.serverContentId == ServerContentId(contentId, MediaType.EPUB3) }
            ?.sortedByDescending { it.time }
            ?.mapNotNull { it.position.epub3?.locator }
            ?.firstOrNull()
    }

    /**
     * This uses the same newer-than-this-device rule, applied to the EPUB entries.
     */
    fun latestEpubPositionOnOtherDevice(contentId: UUID): PositionMarker? {
        return contentPositionsOnOtherDevices(contentId, MediaType.EPUB)
            .mapNotNull { it.position.epub }
            .firstOrNull()
            ?.positionMarker
    }

    /**
     * This is the newest EPUB position marker this device stored on the server for the content.
     */
    fun latestEpubPositionOnThisDevice(contentId: UUID): PositionMarker? {
        val currentDeviceKey = currentDeviceKey ?: return null
        return serverState?.contentPositions?.positions
            ?.filter { it.deviceKey == currentDeviceKey }
            ?.filter { it.serverContentId == ServerContentId(contentId, MediaType.EPUB) }
            ?.sortedByDescending { it.time }
            ?.mapNotNull { it.position.epub?.positionMarker }
            ?.firstOrNull()
    }

    /**
     * Each media type is resolved on its own, so the parts can come from different devices and
     * times. The result is never null, but every part is null when nothing newer exists. The as?
     * casts turn a value of another type into a null part.
     */
    fun latestPositionOnOtherDevice(contentId: UUID): Position {
        val latestPositionsPerContentType = MediaType.entries.associateWith { mediaType ->
            contentPositionsOnOtherDevices(contentId, mediaType)
                .mapNotNull { contentPosition ->
                    contentPosition.position.value(mediaType)
                }
                .firstOrNull()
        }
        return Position(
            epub = latestPositionsPerContentType[MediaType.EPUB] as? EpubPosition,
            audio = latestPositionsPerContentType[MediaType.AUDIO] as? AudioPosition,
            epub3 = latestPositionsPerContentType[MediaType.EPUB3] as? Epub3Position
        )
    }

    /**
     * Entries are visited newest first. They are filtered by device and raw content id only, so an
     * entry under any media type's server id can fill any part. The first non-null value per media
     * type wins. The result is null only without a device key or a server snapshot.
     */
    fun latestPositionOnThisDevice(contentId: UUID): Position? {
        val currentDeviceKey = currentDeviceKey ?: return null
        return serverState?.contentPositions?.positions
            ?.sortedByDescending { it.time }
            ?.fold(mutableMapOf<MediaType, Any?>()) { positionsGroupedByType, contentPosition ->
                if (contentPosition.deviceKey == currentDeviceKey &&
                    contentPosition.serverContentId.id == contentId
                ) {
                    MediaType.entries.forEach { mediaType ->
                        if (positionsGroupedByType[mediaType] == null) {
                            contentPosition.position.value(mediaType)
                                ?.let { latestPosition -> positionsGroupedByType[mediaType] = latestPosition }
                        }
                    }
                    // Keys are inserted only with non-null values, so the map reaches full size
                    // only once every media type has been found.
                    if (positionsGroupedByType.size == MediaType.entries.size) {
                        // Because fold is inline, this return exits the whole method early and
                        // skips the remaining older entries.
                        return positionsGroupedByType.let {
                            Position(
                                epub = it[MediaType.EPUB] as? EpubPosition,
                                audio = it[MediaType.AUDIO] as? AudioPosition,
                                epub3 = it[MediaType.EPUB3] as? Epub3Position
                            )
                        }
                    }
                }
                positionsGroupedByType
            }
            ?.let {
                // This covers the case where the walk ended without filling every media type; the
                // missing parts stay null.
                Position(
                    epub = it[MediaType.EPUB] as? EpubPosition,
                    audio = it[MediaType.AUDIO] as? AudioPosition,
                    epub3 = it[MediaType.EPUB3] as? Epub3Position
                )
            }
    }
}
