package fi.selbenix.editions.reader.model

import fi.selbenix.ads.SlotAdFlight

/**
 * A slot ad flight to be shown as a spread of its own at spread index position.
 */
data class SlotAdInfo(val flight: SlotAdFlight, val position: Int)
