package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight

/**
 * Gives the next ad flight to show between spreads.
 */
interface EditionsDynamicAdProviderInterface {
    fun nextFlight(): SlotAdFlight?
}

/**
 * Flights of the edition's ad slot from the ad manager.
 */
class EditionsDynamicAdProvider(
    private val adManager: AdManager,
    private val slotName: String,
) : EditionsDynamicAdProviderInterface {
    override fun nextFlight(): SlotAdFlight? = adManager.nextFlightForSlot(slotName)
}
