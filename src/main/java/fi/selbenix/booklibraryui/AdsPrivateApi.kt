/*
 * Reaches AdManager's declared getAppdataNetworking method through reflection and invokes it to
 * obtain its AppdataNetworking instance.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking

import java.lang.reflect.Method

/**
 * Accesses private members of AdManager via reflection.
 */
public object AdsPrivateApi {
    public fun appdataNetworking(adManager: AdManager): AppdataNetworking =
        try {
            val method = getAppdataNetworkingMethod()
            method.isAccessible = true
            method.invoke(adManager) as AppdataNetworking
        } catch (e: Exception) {
            // Failures in the lookup, access, invocation or cast, including a null result failing
            // the non-null cast, surface as an IllegalStateException wrapping the cause.
            throw IllegalStateException(e)
        }

    public fun getAppdataNetworkingMethod(): Method =
        AdManager::class.java.getDeclaredMethod("getAppdataNetworking")
}
