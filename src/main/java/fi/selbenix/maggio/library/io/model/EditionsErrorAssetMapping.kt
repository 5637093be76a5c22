/*
 * Reads a JSON config that pairs download-info error IDs with asset-pack HTML screens. parse keeps
 * only the string-valued entries, converts each value to an AssetPackHtmlFile and each key to an
 * ErrorId, and logs and returns null at the first entry it cannot use. fromException lets a caught
 * DownloadInfoException be looked up in the result.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import org.json.JSONObject

data class EditionsErrorAssetMapping(val mapping: Map<ErrorId, AssetPackHtmlFile>) {
    sealed class ErrorId {
        companion object {
            /**
             * Unknown and Network both become InternalError, so they share one mapped screen.
             */
            fun fromException(exception: DownloadInfoException): ErrorId = when (exception) {
                DownloadInfoException.NoToken -> NoToken
                DownloadInfoException.NoEntitlements -> NoEntitlements
                DownloadInfoException.EntitlementsExpired -> EntitlementsExpired
                DownloadInfoException.InvalidEntitlements -> InvalidEntitlements
                DownloadInfoException.Unknown,
                DownloadInfoException.Network -> InternalError
            }

            /**
             * Any other text gives null, which parse treats as fatal.
             */
            fun fromString(string: String): ErrorId? = when (string) {
                "no_token" -> NoToken
                "no_entitlements" -> NoEntitlements
                "entitlements_expired" -> EntitlementsExpired
                "invalid_entitlements" -> InvalidEntitlements
                "internal_error" -> InternalError
                else -> null
            }
        }

        object NoToken : ErrorId()
        object NoEntitlements : ErrorId()
        object EntitlementsExpired : ErrorId()
        object InvalidEntitlements : ErrorId()
        object InternalError : ErrorId()
    }

    companion object {
        fun parse(json: JSONObject): EditionsErrorAssetMapping? {
            // Non-string values are dropped, so {"no_token":"paywall","retries":3} keeps only
            // no_token.
            val config = json.keys()
                .asSequence()
                .mapNotNull { key -> json.opt(key).let { if (it is String) key to it else null } }
                .toMap()

            if (config.isEmpty()) {
                Log.error { "Got a mapping config but it contains invalid data: $json" }
                return null
            }

            val stringToFile = config.mapValues { (_, value) ->
                when (value) {
                    "paywall" -> AssetPackHtmlFile.PaywallScreen
                    "register" -> AssetPackHtmlFile.Register
                    "sign-in" -> AssetPackHtmlFile.SignInScreen
                    else -> {
                        Log.error { "Unsupported mapping: $value" }
                        // This returns from parse itself, because mapValues is inline, so one bad
                        // value discards the whole mapping.
                        return null
                    }
                }
            }

            // Each accepted string gives a distinct object, so converted keys never collide. An
            // unknown key such as "foo" makes parse return null.
            return EditionsErrorAssetMapping(stringToFile.mapKeys { (key, _) ->
                ErrorId.fromString(key) ?: run {
                    Log.error { "Unknown error ID: $key" }
                    return null
                }
            })
        }
    }
}
