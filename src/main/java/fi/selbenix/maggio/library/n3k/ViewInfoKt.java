/*
 * Gives ColorMode.DARK when a non-null context reports dark mode enabled, and ColorMode.LIGHT
 * otherwise, including for a null context.
 */
package fi.selbenix.maggio.library.n3k;

import android.content.Context;

import fi.selbenix.common.utils.DarkModeKt;

public final class ViewInfoKt {
    public static final ColorMode colorMode(Context context) {
        return context != null ? DarkModeKt.isDarkModeEnabled(context) ? ColorMode.DARK : ColorMode.LIGHT : ColorMode.LIGHT;
    }
}
