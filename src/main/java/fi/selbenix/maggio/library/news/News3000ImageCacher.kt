package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.DisplayItem
import java.net.URL

/**
 * A convenience class that takes images and precaches them using the provided precaching function.
 */
class News3000ImageCacher(
    private val urlMaker: News3000ImageURLMaker,
    private val precacheImages: (urls: Collection<URL>) -> Unit
) {

    private fun urlFor(image: DisplayItem.Image): URL? {
        return urlMaker.urlForImage(image)
    }

    /*
     * Passes the URLs of the images to the precaching function.
     */
    fun cacheImages(images: List<DisplayItem.Image>) {
        // Images without a resolvable URL are skipped, so fewer URLs than images may be passed.
        // The precaching function is still called with an empty list.
        val urls = ArrayList<URL>()
        images.forEach {
            urlFor(it)?.also { url ->
                urls.add(url)
            }
        }

        precacheImages(urls)
    }

}
