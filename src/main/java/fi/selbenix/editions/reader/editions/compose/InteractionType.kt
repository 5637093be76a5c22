/*
 * Kinds of finished gesture passed to moveToStablePosition; Pan and Zoom carry the centroid the
 * settle is anchored on.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset

internal sealed class InteractionType {
    data object DoubleTap : InteractionType()
    data object Tap : InteractionType()
    data class Pan(val centroid: Offset) : InteractionType()
    data class Zoom(val centroid: Offset) : InteractionType()
    data object Fling : InteractionType()
}
