package fi.selbenix.editions.reader.model

import android.content.Context
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle

/**
 * The issue variants this device can show, best first. The native-rendered variant needs the
 * page renderer library; JPEG pages are decoded by the platform.
 */
object VariantConfigurator {
    const val NATIVE_RENDER_VARIANT = "m2021"
    const val JPEG_VARIANT = "jpeg"

    @JvmStatic
    fun buildPrioritizedSupportedVariantsList(context: Context): Array<String> =
        if (IssueRenderingLifecycle.loadNativeLibraries()) {
            arrayOf(NATIVE_RENDER_VARIANT, JPEG_VARIANT)
        } else {
            arrayOf(JPEG_VARIANT)
        }
}
