/*
 * Reports whether the device has a network connection and, while monitoring is on, pushes
 * connectivity changes to subscribers of connectionListener. Turning isMonitoringEnabled on
 * registers a receiver for connectivity-change broadcasts, and turning it off unregisters it. The
 * constructor flag sets the starting state. Each broadcast goes to updateListener. It emits false
 * when the broadcast reports no connectivity, and true only when the stored state was
 * disconnected, so repeated connected broadcasts are not re-emitted.
 */
package fi.selbenix.common.networking

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NetworkStateProvider(private val context: Context, private val monitorConnectionState: Boolean = false) {

    var isMonitoringEnabled = false
        set(value) {
            // Skipping an unchanged value avoids registering the receiver twice or unregistering
            // one that was never registered, which throws.
            if (value == field) {
                return
            }
            field = value
            if (value) {
                Log.debug { "Monitoring internet connection state" }
                context.registerReceiver(connectivityBroadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            } else {
                Log.debug { "Stopping monitoring of internet connection state" }
                context.unregisterReceiver(connectivityBroadcastReceiver)
            }
        }

    private val connectivityBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            intent?.run { updateListener(intent) }
        }
    }

    private val connectionListenerSubject = PublishSubject.create<Boolean>()
    /**
     * The starting state is read once at construction, and it is true when the check itself fails.
     */
    private var isConnected = isInternetConnectionAvailable()

    /**
     * This runs after the property initializers above, so the receiver and isConnected already
     * exist when monitoring starts.
     */
    init {
        isMonitoringEnabled = monitorConnectionState
    }

    val connectionListener: Observable<Boolean>
        get() = connectionListenerSubject

    @SuppressLint("MissingPermission")
    fun isInternetConnectionAvailable(): Boolean {
        return isInternetConnectionAvailable(context)
    }

    fun isWifiAvailable(): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // A networkId of -1 means Wi-Fi is enabled but not joined to a network.
        return wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId != -1
    }

    private fun updateListener(intent: Intent) {
        when {
            // The no-connectivity extra takes priority, and a connected broadcast while already
            // connected emits nothing.
            intent.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == true -> {
                Log.debug { "Internet connection lost" }
                isConnected = false
                connectionListenerSubject.onNext(false)
            }
            !isConnected -> {
                Log.debug { "Regained internet connection" }
                isConnected = true
                connectionListenerSubject.onNext(true)
            }
        }
    }

    companion object {
        @SuppressLint("MissingPermission")
        fun isInternetConnectionAvailable(context: Context): Boolean {
            val isAvailable: Boolean? = try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Having no active network counts as false, and only an exception leads to the
                // true fallback below.
                connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            // Assume a connection when the state can't be determined
            return isAvailable ?: true
        }
    }
}
