// Stand-in for the Readium toolkit (not served by any registry): input events of the navigator.
package org.readium.r2.navigator.input

import android.graphics.PointF

/** A tap at [point] in the navigator's view. */
class TapEvent(val point: PointF)

interface InputListener {
    /** Returns true when the tap was handled. */
    fun onTap(event: TapEvent): Boolean = false
}
