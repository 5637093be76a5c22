/*
 * Analytics events of the reader as a closed set: singleton objects for events without data, data
 * classes for those that carry indexes, gestures, orientations or a link. The gesture and
 * orientation enums each carry a readable description string.
 */
package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.editions.reader.editions.EditionsLink

/**
 * What the reader's user did, as the reader's analytics reports it. pageIndex counts spreads;
 * contentIndex is the index of the page in the edition (null on an ad spread).
 */
sealed class EditionsReaderEvent {
    object DidNavigateFromPageGridView : EditionsReaderEvent()

    object HtmlOverlayEvent : EditionsReaderEvent()

    object DidNavigateToSpread : EditionsReaderEvent()

    data class DidNavigateToPage(
        val pageIndex: Int,
        val contentIndex: Int?,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidNavigateToGridView(val gesture: EditionsReaderGesture, val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    data class DidOpenLink(val link: EditionsLink) : EditionsReaderEvent()

    /**
     * Opening and closing the table of contents are separate events, each with the orientation at
     * that moment.
     */
    data class DidOpenTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    data class DidCloseTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    data class DidRotateToOrientation(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    /**
     * contentIndex is not nullable here, unlike in DidNavigateToPage.
     */
    data class DidStartFillingCrossword(
        val pageIndex: Int,
        val contentIndex: Int,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()
}

/**
 * description is the readable name of the gesture, such as "swipe left" for LeftSwipe.
 */
enum class EditionsReaderGesture(val description: String) {
    None("none"),
    Tap("tap"),
    LeftSwipe("swipe left"),
    RightSwipe("swipe right"),
}

enum class EditionsReaderOrientation(val description: String) {
    Portrait("portrait"),
    Landscape("landscape"),
}
