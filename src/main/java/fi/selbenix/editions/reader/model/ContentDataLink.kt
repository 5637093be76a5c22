package fi.selbenix.editions.reader.model

import android.graphics.RectF
import java.net.URL

/**
 * A tappable area of a page; area is in the page's own pixel coordinates.
 */
data class ContentDataLink(val area: RectF, val url: URL)
