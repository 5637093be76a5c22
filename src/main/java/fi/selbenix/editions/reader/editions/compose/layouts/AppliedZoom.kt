/*
 * Holds a zoom factor and y position for one spread index.
 */
package fi.selbenix.editions.reader.editions.compose.layouts

internal data class AppliedZoom(val index: Int, val zoom: Float, val yPosition: Float)
