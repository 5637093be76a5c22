package fi.selbenix.maggio.library.n3k

/**
 * Hands out one FeedStylingController per list id, all built on the same driver factory.
 */
class FeedStylingControllerProvider(private val factory: () -> DriverFactory) {
    private val controllers = mutableMapOf<String, FeedStylingController>()

    @Synchronized
    fun getFeedStylingController(id: String): FeedStylingController =
        controllers.getOrPut(id) { FeedStylingController(factory()) }

    @Synchronized
    fun invalidateFeedStylingController(id: String) {
        controllers.remove(id)
    }
}

/**
 * Holds the controller provider of the current app configuration; setting a new driver factory
 * replaces it, so lists lay out with the new configuration.
 */
object FeedStylingControllerHolder {
    var provider: FeedStylingControllerProvider? = null
        private set

    fun setFactory(factory: () -> DriverFactory) {
        provider = FeedStylingControllerProvider(factory)
    }
}
