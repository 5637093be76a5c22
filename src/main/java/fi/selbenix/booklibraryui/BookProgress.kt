/*
 * Combines up to three progress sources into one fraction by taking their maximum and clamping it
 * to the range 0 to 1. For a completed book, a source that is present but near zero counts as 1.0.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator

class BookProgress(marker: PositionMarker?, position: Position?, locator: Epub3Locator?, isCompleted: Boolean) {

    val progress: Double = combinedProgress(marker, position, locator, isCompleted)

    companion object {
        fun isCurrentlyReading(progress: Double, completed: Boolean): Boolean {
            // Progress at or below 0.0001, a full 1.0, or a completed book means the book is not
            // currently being read.
            return progress > 0.0001 && progress < 1.0 && !completed
        }

        fun combinedProgress(
            marker: PositionMarker?,
            position: Position?,
            locator: Epub3Locator?,
            isCompleted: Boolean
        ): Double {
            // For example, marker 0.3, no position and locator 0.6 give 0.6. A completed book with
            // all three sources null still gives 0.0, because only sources that are present are
            // raised to 1.0.
            val progress = Math.max(
                epubProgress(marker, isCompleted),
                Math.max(audiobookProgress(position, isCompleted), epub3Progress(locator, isCompleted))
            )

            return if (progress < 0) 0.0 else if (progress > 1.0) 1.0 else progress
        }

        private fun epubProgress(marker: PositionMarker?, isCompleted: Boolean): Double {
            return if (marker != null) {
                progress(marker.progress, isCompleted)
            } else 0.0
        }

        private fun audiobookProgress(position: Position?, isCompleted: Boolean): Double {
            return if (position != null) {
                progress(position.progress, isCompleted)
            } else 0.0
        }

        private fun epub3Progress(locator: Epub3Locator?, isCompleted: Boolean): Double {
            // A locator without a total progression counts as 0.
            return if (locator != null && locator.totalProgression != null) {
                progress(locator.totalProgression!!, isCompleted)
            } else 0.0
        }

        private fun progress(progress: Double, isCompleted: Boolean): Double {
            return if (isCompleted && progress < 0.0001) 1.0 else progress
        }
    }
}
