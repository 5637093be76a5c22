/*
 * Fetches DRM licenses for one audio asset by wrapping an HttpMediaDrmCallback. Key requests are
 * logged as breadcrumbs and get a bearer token when one is set. Widevine challenges are
 * Base64-wrapped in a JSON body with the asset and key identifiers, and the JSON reply's License
 * field is decoded back to raw bytes. ClearKey requests send an empty body, and the raw reply is
 * stored in a shared map under the asset's key id. Provision requests pass straight through, and
 * failures on either path are reported and rethrown.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.util.Base64
import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyRequest
import androidx.media3.exoplayer.drm.ExoMediaDrm.ProvisionRequest
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import java.net.SocketTimeoutException
import java.util.UUID
import org.json.JSONObject

/**
 * The cache map is supplied by the caller and only written here, so whoever holds it can read
 * ClearKey responses later.
 */
class MediaAssetServiceDrmCallback(
    private val audioAsset: AudioAsset,
    private val token: String?,
    private val httpMediaDrmCallback: HttpMediaDrmCallback,
    private val clearKeyLicenseCache: MutableMap<String, ByteArray>
) : MediaDrmCallback {

    /**
     * A request of type none returns an empty array without any network call, while every other
     * type goes on to the scheme dispatch.
     */
    private fun performExecuteKeyRequest(uuid: UUID, request: KeyRequest): ByteArray {
        when (request.requestType) {
            KeyRequest.REQUEST_TYPE_INITIAL -> RichieErrorReporting.addBreadcrumb(message = "Key request type: initial")
            KeyRequest.REQUEST_TYPE_RENEWAL -> RichieErrorReporting.addBreadcrumb(message = "Key request type: renewal")
            KeyRequest.REQUEST_TYPE_RELEASE -> RichieErrorReporting.addBreadcrumb(message = "Key request type: release")
            KeyRequest.REQUEST_TYPE_NONE -> {
                RichieErrorReporting.addBreadcrumb(message = "Key request type: none")
                return byteArrayOf()
            }
            KeyRequest.REQUEST_TYPE_UPDATE -> RichieErrorReporting.addBreadcrumb(message = "Key request type: update")
            KeyRequest.REQUEST_TYPE_UNKNOWN -> RichieErrorReporting.addBreadcrumb(message = "Key request type: unknown")
        }

        // The header is set on the wrapped callback, so it stays for later requests made through
        // it. A null token adds no header here.
        token?.let { authToken -> httpMediaDrmCallback.setKeyRequestProperty("Authorization", "Bearer $authToken") }

        return when {
            uuid == C.WIDEVINE_UUID -> {
                Log.debug { "Getting Widevine license" }
                val data = Base64.encode(request.data, Base64.DEFAULT)
                val payload = JSONObject().apply {
                    put("Payload", String(data))
                    put("AccessDomain", "fi.selbenix.audiobooks")
                    put("AssetID", audioAsset.assetId.toString())
                    put("KeyID", audioAsset.audioKeyId)
                }

                val requestJsonString = payload.toString()
                val requestPayload = requestJsonString.toByteArray()
                // The license server URL and request type are kept from the platform request, and
                // only the body is replaced by the JSON bytes.
                val httpRequest = KeyRequest(requestPayload, request.licenseServerUrl, request.requestType)
                val receivedJsonBytes = httpMediaDrmCallback.executeKeyRequest(uuid, httpRequest)
                val receivedJsonString = receivedJsonBytes.decodeToString()
                val json = JSONObject(receivedJsonString)
                // getString throws if License is absent, and executeKeyRequest then reports and
                // rethrows that exception.
                Base64.decode(json.getString("License"), Base64.DEFAULT)
            }
            uuid == C.CLEARKEY_UUID -> {
                Log.debug { "Getting ClearKey license" }
                // Provide an empty payload; the response is cached by key id.
                val requestPayload = byteArrayOf()
                val httpRequest = KeyRequest(requestPayload, request.licenseServerUrl, request.requestType)
                val receivedJsonBytes = httpMediaDrmCallback.executeKeyRequest(uuid, httpRequest)
                // With a null audioKeyId nothing is cached, but the bytes are still returned to
                // the player.
                audioAsset.audioKeyId?.let { keyId -> clearKeyLicenseCache[keyId] = receivedJsonBytes }
                receivedJsonBytes
            }
            else -> throw IllegalArgumentException("Unsupported protection scheme")
        }
    }

    override fun executeKeyRequest(uuid: UUID, request: KeyRequest): ByteArray {
        return try {
            performExecuteKeyRequest(uuid, request)
        } catch (e: Exception) {
            sendErrorReport(message = "Error performing key request", exception = e)
            throw e
        }
    }

    override fun executeProvisionRequest(uuid: UUID, request: ProvisionRequest): ByteArray {
        return try {
            httpMediaDrmCallback.executeProvisionRequest(uuid, request)
        } catch (e: Exception) {
            // Socket timeouts are not reported
            if (e.cause !is SocketTimeoutException) {
                sendErrorReport(message = "Error when performing provision request", exception = e)
            }
            throw e
        }
    }
}
