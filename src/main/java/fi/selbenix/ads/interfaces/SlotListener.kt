package fi.selbenix.ads.interfaces

/** Told when the slot ads that were being fetched are all in (or failed). */
interface SlotListener {
    fun slotAdsDownloaded()
}
