/*
 * Fetches DASH manifests, chooses DRM scheme data, provisions the Widevine device certificate and
 * reports DRM failures. formatFromManifest reads and parses a manifest, takes the first video or
 * else audio representation of its first period, and merges the sample format from the media with
 * the manifest format. drmScheme then picks ClearKey or Widevine scheme data from such a format.
 * performReprovisionRequest does a blocking provisioning round trip through MediaDrm, and
 * reprovisionRequestSingle moves it to the io scheduler. sendErrorReport sends a more detailed
 * report when Cronet fails on an unknown host.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.media.MediaDrm
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.StatsDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.dash.manifest.Period
import androidx.media3.exoplayer.dash.manifest.Representation
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.source.LoadEventInfo
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID

private const val ACCESS_DOMAIN: String = "fi.selbenix.audiobooks"

// Picks the last ClearKey or Widevine scheme, returning early when it matches the preferred scheme.
fun drmScheme(
    format: Format?,
    preferredSchemeUuid: UUID,
): DrmInitData.SchemeData? {
    var selectedSchemeData: DrmInitData.SchemeData? = null

    // A null format or null DRM data gives zero iterations, so the result is null.
    for (i in 0 until (format?.drmInitData?.schemeDataCount ?: 0)) {
        val schemeData = format?.drmInitData?.get(i) ?: continue
        if (schemeData.uuid == C.CLEARKEY_UUID || schemeData.uuid == C.WIDEVINE_UUID) {
            selectedSchemeData = schemeData
        }
        // Checked after each update, so a preferred match returns at once. For [Widevine,
        // PlayReady, ClearKey] with ClearKey preferred, it returns at index 2. With Widevine
        // preferred, it returns at index 0. A preferred UUID other than these two never matches,
        // so the last ClearKey or Widevine entry wins.
        if (selectedSchemeData?.uuid == preferredSchemeUuid) {
            return selectedSchemeData
        }
    }

    return selectedSchemeData
}

fun formatFromManifest(
    dataSourceFactory: DataSource.Factory,
    manifestUrl: URL,
): Format? {
    // The same data source is reused below to load the sample format.
    val manifestDataSource = dataSourceFactory.createDataSource()
    val manifestDataSpec = DataSpec.Builder()
        .setUri(manifestUrl.toAndroidUri())
        .setFlags(DataSpec.FLAG_ALLOW_GZIP)
        .build()
    val statsDataSource = StatsDataSource(manifestDataSource)
    LoadEventInfo.getNewId()
    statsDataSource.resetBytesRead()
    val inputStream = DataSourceInputStream(statsDataSource, manifestDataSpec)
    val manifest = try {
        inputStream.open()
        // The source's URI is read while it is still open and used as the parse base URI.
        DashManifestParser().parse(manifestDataSource.uri!!, inputStream)
    } finally {
        Util.closeQuietly(inputStream)
    }
    // Only the first period is considered.
    val period = manifest.getPeriod(0)

    // Video is tried first, and audio only when the period has no video adaptation set.
    var adaptationSetType = C.TRACK_TYPE_VIDEO
    var representation = firstRepresentation(period, adaptationSetType)
    if (representation == null) {
        adaptationSetType = C.TRACK_TYPE_AUDIO
        representation = firstRepresentation(period, adaptationSetType) ?: return null
    }
    val manifestFormat = representation.format

    // Can return null, and then the manifest format alone is returned.
    val sampleFormat = DashUtil.loadSampleFormat(manifestDataSource, adaptationSetType, representation)

    // Merges the manifest's format fields into the format read from the media.
    return sampleFormat?.withManifestFormatInfo(manifestFormat) ?: manifestFormat
}

fun performReprovisionRequest() {
    val httpDataSourceFactory = DefaultHttpDataSource.Factory()

    val defaultHeaders = hashMapOf<String, String>()

    val mediaDrm = MediaDrm(C.WIDEVINE_UUID)
    try {
        val request = mediaDrm.getProvisionRequest()
        val data = request.data

        // The provisioning data is decoded as UTF-8 and sent as a query parameter, with an empty
        // POST body.
        val dataSpec = DataSpec.Builder()
            .setUri("${request.defaultUrl}&signedRequest=${Util.fromUtf8Bytes(data)}")
            .setHttpMethod(DataSpec.HTTP_METHOD_POST)
            .setHttpBody(ByteArray(0))
            .setHttpRequestHeaders(defaultHeaders)
            .build()
        // Reads the whole response, and `use` closes the stream even on failure.
        val response = DataSourceInputStream(httpDataSourceFactory.createDataSource(), dataSpec).use { it.readBytes() }
        mediaDrm.provideProvisionResponse(response)
    } finally {
        // Runs in finally, so the MediaDrm is released even when the request or the response
        // fails.
        @Suppress("DEPRECATION")
        mediaDrm.release()
    }
}

/**
 * The call runs only on subscription, and its exceptions reach the subscriber as an error.
 */
fun reprovisionRequestSingle(): Single<Unit> =
    Single.fromCallable { performReprovisionRequest() }
        .subscribeOn(Schedulers.io())

internal fun sendErrorReport(message: String, exception: Exception) {
    val cause = exception.cause

    val underlyingCause = cause?.cause
    when {
        // This matches only when the direct cause is a Cronet open failure whose own cause is an
        // unknown host. Any other chain gets the generic report.
        cause is CronetDataSource.OpenException && underlyingCause is UnknownHostException -> {
            val dataSpec = cause.dataSpec
            val cronetConnectionStatus = cause.cronetConnectionStatus
            val reason = cause.reason

            // A fixed title replaces the caller's message in this case.
            RichieErrorReporting.sendErrorReport(
                "Unknown host exception in DRM request",
                "Exception info",
                mapOf(
                    "Exception message" to exception.message,
                    "Exception class name" to exception.javaClass.name,
                    "Data spec" to dataSpec.toString(),
                    "Cronet connection status" to cronetConnectionStatus,
                    "ExoPlayer error reason" to reason,
                ),
            )
        }
        else -> {
            RichieErrorReporting.sendErrorReport(
                message,
                "Exception info",
                mapOf(
                    "Exception message" to exception.message,
                    "Exception class name" to exception.javaClass.name,
                ),
            )
        }
    }
}

/**
 * The first representation of the period's first adaptation set of the given track type, or null.
 */
private fun firstRepresentation(period: Period, type: Int): Representation? =
    period.adaptationSets.firstOrNull { it.type == type }?.representations?.firstOrNull()
