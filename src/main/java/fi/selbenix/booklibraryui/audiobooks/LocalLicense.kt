package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.Format
import java.util.UUID

/**
 * A licence stored on the device for one downloaded track: the track's format, the DRM scheme
 * (ClearKey or Widevine) and the licence bytes (ClearKey keys or a Widevine offline key set id).
 */
data class LocalLicense(
    val format: Format,
    val scheme: UUID,
    val licenseBytes: ByteArray,
)
