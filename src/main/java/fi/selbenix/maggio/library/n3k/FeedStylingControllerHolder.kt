package fi.selbenix.maggio.library.n3k

/**
 * Hands out one FeedStylingController per list id, all built on the driver factory set by the
 * app's configuration. Setting a new factory drops the controllers built on the old one.
 */
object FeedStylingControllerHolder {
    private var factory: (() -> DriverFactory)? = null
    private val controllers = mutableMapOf<String, FeedStylingController>()

    @Synchronized
    fun setFactory(factory: () -> DriverFactory) {
        this.factory = factory
        controllers.clear()
    }

    /**
     * Null until a factory has been set.
     */
    @Synchronized
    fun getFeedStylingController(id: String): FeedStylingController? {
        val factory = factory ?: return null
        return controllers.getOrPut(id) { FeedStylingController(factory()) }
    }

    @Synchronized
    fun invalidateFeedStylingController(id: String) {
        controllers.remove(id)
    }
}
