package fi.selbenix.googleads

import android.os.RemoteException
import android.webkit.WebView

import androidx.compose.ui.text.style.LineBreak

import com.google.android.gms.ads.internal.client.zzej
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.ads.zzbxk
import com.google.android.gms.internal.ads.zzcct
import com.google.android.gms.internal.ads.zzcec

/**
 * Must run on the main thread. If no query info generator is available, it returns without
 * registering, and a RemoteException is reported rather than thrown.
 */
public fun registerWebViewForGoogleAds(webView: WebView) {
    zzej.zzf()
    LineBreak.checkMainThread("#008 Must be called on the main UI thread.")

    val queryInfoGenerator: zzcct =
        zzbxk.zza(webView.context)
            ?: run {
                zzcec.zzg("Internal error, query info generator is null.")
                return
            }

    try {
        queryInfoGenerator.zzj(ObjectWrapper(webView))
    } catch (e: RemoteException) {
        zzcec.zzh("", e)
    }
}
