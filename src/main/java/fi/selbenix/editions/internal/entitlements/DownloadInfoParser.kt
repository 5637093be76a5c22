/*
 * Converts an entitlement JSON body into a Result. It returns a DownloadInfo when the required
 * fields are present, InvalidEntitlement when they are missing or out of range, and ParsingFailed
 * when the JSON or a URL cannot be parsed.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import java.net.URL
import org.json.JSONObject

internal object DownloadInfoParser {
    sealed class Result {
        data class Ok(val downloadInfo: DownloadInfo) : Result()
        object ParsingFailed : Result()
        object InvalidEntitlement : Result()
    }

    fun parse(json: String): Result {
        try {
            val jsonObject = JSONObject(json)
            val archiveUrlString = jsonObject.optStringOrNull("archive_url")
            val metadataUrlString = jsonObject.optStringOrNull("metadata_url")
            val variantName = jsonObject.optStringOrNull("variant_name")
            val metadataVersion = jsonObject.optInt("metadata_version")
            val packageVersion = jsonObject.optInt("package_version")
            val iv = jsonObject.optStringOrNull("iv")
            val decryptKey = jsonObject.optStringOrNull("key")
            val dataIv = jsonObject.optStringOrNull("source_iv")
            // At least one of iv or source_iv must be present, and both versions must be 1 or
            // higher. optInt yields 0 for an absent or non-numeric field, so a missing
            // metadata_version is rejected here.
            if (archiveUrlString == null || metadataUrlString == null ||
                (iv == null && dataIv == null) || decryptKey == null ||
                metadataVersion < 1 || packageVersion < 1)
                return Result.InvalidEntitlement

            // A malformed URL throws here and falls into the catch, so it gives ParsingFailed
            // rather than InvalidEntitlement.
            val archiveUrl = URL(archiveUrlString)
            val metadataUrl = URL(metadataUrlString)
            return Result.Ok(DownloadInfo(
                    archiveUrl,
                    metadataUrl,
                    variantName,
                    metadataVersion,
                    packageVersion,
                    iv,
                    decryptKey,
                    dataIv
            ))
        }
        catch (e: Exception) {
            Log.error(e)
            return Result.ParsingFailed
        }
    }
}
