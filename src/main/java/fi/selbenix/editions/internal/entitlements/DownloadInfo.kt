/*
 * Carries a parsed entitlement response: archive and metadata URLs, their versions, and key and IV
 * strings.
 */
package fi.selbenix.editions.internal.entitlements

import java.net.URL

public data class DownloadInfo(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val archiveVersion: Int,
    val iv: String?,
    val decryptKey: String,
    val dataIv: String?,
)
