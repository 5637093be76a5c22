/*
 * Checks that a ColorGroup picks its light or dark color according to Robolectric's night
 * qualifier, and how app-config color strings become Android color strings.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ColorGroupTest {
    private val group = ColorGroup(dark = Color.BLACK, light = Color.WHITE)
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun lightThemeTakesTheLightColor() {
        assertEquals(Color.WHITE, group.colorForCurrentTheme(context))
        // A null context also gives the light color.
        assertEquals(Color.WHITE, group.colorForCurrentTheme(null))
    }

    @Test
    @Config(qualifiers = "night")
    fun darkThemeTakesTheDarkColor() {
        assertEquals(Color.BLACK, group.colorForCurrentTheme(context))
    }

    @Test
    fun appConfigColorsAreRgbaAndBecomeArgb() {
        assertEquals("#ff8800", getColorString("ff8800"))
        // The input is RGBA, so the trailing 44 of "11223344" moves to the front as alpha:
        // 0x44112233 in ARGB.
        assertEquals(0x44112233, Color.parseColor(getColorString("11223344")))
        // A three-digit value is not expanded and gives "#000000".
        assertEquals("#000000", getColorString("f80"))
    }
}
