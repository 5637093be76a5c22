package fi.selbenix.maggio.library.standin

import android.content.Context
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the device's storage volumes: Robolectric's ContextImpl shadow lists only the primary
 * external files directory. This one runs the framework's own getExternalFilesDirs, which lists a
 * directory on every volume that Robolectric's ShadowEnvironment.addExternalDir gives the device
 * (an SD card, say); the rest is Robolectric's ContextImpl shadow.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ShadowStorageVolumes : ShadowContextImpl() {
    @RealObject private lateinit var context: Context

    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File?> =
        Shadow.directlyOn(context, ShadowContextImpl.CLASS_NAME, "getExternalFilesDirs", ClassParameter.from(String::class.java, type))
}
