/*
 * Calls two non-public AdManager getters through reflection and returns their results with the
 * expected types.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.interfaces.AppdataNetworking;

import java.lang.reflect.Method;

/**
 * Calls the non-public {@link fi.selbenix.ads.AdManager} methods getAppdataNetworking and
 * getApplicationIdentifier through reflection.
 */
public class AdsPrivateApi {
    public AdsPrivateApi() {
    }

    /**
     * Any failure, whether in lookup, access, invocation or the cast, is rethrown as an
     * IllegalStateException that wraps the cause.
     */
    public static AppdataNetworking getAppdataNetworking(AdManager adManager) {
        try {
            Method getAppdataNetworkingMethod = getGetAppdataNetworkingMethod();
            // This is set on each call because the Method object is looked up anew every time.
            getAppdataNetworkingMethod.setAccessible(true);
            return (AppdataNetworking) getAppdataNetworkingMethod.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    public static String getApplicationIdentifier(AdManager adManager) {
        try {
            Method getApplicationIdentifierMethod = getGetApplicationIdentifierMethod();
            getApplicationIdentifierMethod.setAccessible(true);
            return (String) getApplicationIdentifierMethod.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    public static Method getGetAppdataNetworkingMethod() throws Exception {
        // getDeclaredMethod finds only methods declared on AdManager itself, not inherited ones,
        // and throws when none matches.
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }


    public static Method getGetApplicationIdentifierMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getApplicationIdentifier");
    }
}
