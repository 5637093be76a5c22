// Stand-in for media3's Cronet data source (its only served version needs a newer media3 core): HTTP through DefaultHttpDataSource.
package androidx.media3.datasource.cronet

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine

object CronetDataSource {
    /** Failure to open a connection. */
    class OpenException(cause: IOException, dataSpec: DataSpec, errorCode: Int, val cronetConnectionStatus: Int) :
        HttpDataSource.HttpDataSourceException(cause, dataSpec, errorCode, TYPE_OPEN)

    /** Takes the engine and executor the real factory takes; requests go over HttpURLConnection. */
    @Suppress("UNUSED_PARAMETER")
    class Factory(cronetEngine: CronetEngine, executor: Executor) : HttpDataSource.Factory {
        private val delegate = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)

        override fun createDataSource(): HttpDataSource = delegate.createDataSource()

        override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>): HttpDataSource.Factory {
            delegate.setDefaultRequestProperties(defaultRequestProperties)
            return this
        }
    }
}
