package fi.selbenix.ads

/** The ad selection logic of slot ads, normally a downloaded script. */
interface ISlotAdSelector {
    fun adDidDisplay(adIdentifier: String, slotName: String)
    fun adDidNotDisplay(adIdentifier: String, slotName: String)
    fun enableAd(identifier: String)
    /** The chosen ad as JSON `{"id": ..., "currentState": ...}`, or null. */
    fun getAd(slot: String): String?
    fun getAdList(): List<SlotAdInfo>?
    fun getState(): String?
    fun setState(state: String)
    fun release()
}

/** Used until a selector script is loaded: no ads. */
internal class PreInitSlotAdSelector : ISlotAdSelector {
    override fun adDidDisplay(adIdentifier: String, slotName: String) = Unit
    override fun adDidNotDisplay(adIdentifier: String, slotName: String) = Unit
    override fun enableAd(identifier: String) = Unit
    override fun getAd(slot: String): String? = null
    override fun getAdList(): List<SlotAdInfo>? = null
    override fun getState(): String? = null
    override fun setState(state: String) = Unit
    override fun release() = Unit
}

interface ISlotAdSelectorDownloader {
    fun setListener(listener: SlotAdSelectorDownloaderListener)
    fun setEtag(eTag: String?)
    fun download()
}

interface SlotAdSelectorDownloaderListener {
    fun onAdSelectorDownloaded(adSelectorJson: String, eTag: String?)
}
