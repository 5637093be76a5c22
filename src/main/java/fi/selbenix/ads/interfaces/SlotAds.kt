package fi.selbenix.ads.interfaces

import fi.selbenix.ads.SlotAdFlight

/** Picks the ads shown in named slots between content pages. */
interface SlotAds {
    /** The next ad for the slot, or null when there is none to show. */
    fun nextFlightForSlot(slot: String): SlotAdFlight?
}
