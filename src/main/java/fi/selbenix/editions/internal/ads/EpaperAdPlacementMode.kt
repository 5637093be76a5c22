package fi.selbenix.editions.internal.ads

/**
 * How ads are placed between the spreads of an edition: STATIC slot ads chosen when the issue is
 * opened, or DYNAMIC ads chosen around the spread being read.
 */
enum class EpaperAdPlacementMode {
    STATIC,
    DYNAMIC,
}

/**
 * The appconfig's epaper_ad_placement_mode; anything but "dynamic" means STATIC.
 */
fun String?.getEpaperAdPlacementMode(): EpaperAdPlacementMode =
    if (this.equals("dynamic", ignoreCase = true)) EpaperAdPlacementMode.DYNAMIC else EpaperAdPlacementMode.STATIC
