/*
 * Reports photo gallery use to LibraryAnalytics. Each of the three public functions writes one
 * event built by galleryEvent, and they differ only in the event name and the photo passed.
 */
package fi.selbenix.maggio.library.news.photogallery

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsPhoto

/**
 * The gallery was opened from an article, showing initialPhoto first.
 */
internal fun onGalleryOpen(source: String, gesture: String, articleAttributes: Map<String, Any>, initialPhoto: NewsPhoto) =
    LibraryAnalytics.write(galleryEvent("Gallery: open", source, gesture, articleAttributes, initialPhoto))

/**
 * The gallery was closed while initialPhoto was shown.
 */
internal fun onGalleryClose(source: String, gesture: String, articleAttributes: Map<String, Any>, initialPhoto: NewsPhoto) =
    LibraryAnalytics.write(galleryEvent("Gallery: close", source, gesture, articleAttributes, initialPhoto))

internal fun onGalleryPhotoView(source: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    LibraryAnalytics.write(galleryEvent("Gallery: photo view", source, gesture, articleAttributes, photo))

/**
 * Sets the gesture, the source lower-cased, and the photo's URL and caption, then adds every
 * article attribute. An article attribute that uses one of these keys is therefore applied after
 * the gallery's own value.
 */
private fun galleryEvent(name: String, source: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto): Event {
    var event = Event.create(name)
        .withAttribute("Gesture", gesture)
        .withAttribute("NavigationSource", source.lowercase())
        .withAttribute("PhotoUrl", photo.url)
        .withAttribute("PhotoCaption", photo.caption)
    // Keeps each returned event, as the chain above does.
    articleAttributes.forEach { (key, value) -> event = event.withAttribute(key, value) }
    return event
}
