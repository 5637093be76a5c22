/*
 * Checks that one hand-written R string id equals the id Android resolves by name, and that the
 * string reads "phone" under Robolectric's default qualifiers.
 */
package fi.selbenix.common

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hand-written R ids are pinned: they name the resources that src/main/res defines. */
@RunWith(RobolectricTestRunner::class)
class PinnedResourcesTest {
    @Test
    fun handWrittenIdResolvesToItsResource() {
        val context: Context = RuntimeEnvironment.getApplication()
        // getIdentifier returns 0 when no resource matches, so a missing or renamed resource fails
        // the equality check.
        val id = context.resources.getIdentifier("richie_http_event_device_type", "string", context.packageName)
        assertEquals(R.string.richie_http_event_device_type, id)
        assertEquals("phone", context.getString(R.string.richie_http_event_device_type))
    }
}
