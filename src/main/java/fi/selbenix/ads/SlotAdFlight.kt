package fi.selbenix.ads

/** One showing of an ad in a slot. It is reported shown once, and not at all once invalidated. */
class SlotAdFlight(val ad: Ad, val slot: String) {
    @Volatile
    internal var isValid = true
        private set

    @Volatile
    internal var didReportDisplay = false

    /** Called (through reflection) when the page holding the flight goes away unseen. */
    @Suppress("unused")
    private fun invalidate() {
        isValid = false
    }

    override fun toString(): String = "SlotAdFlight(${ad.identifier}, $slot)"
}
