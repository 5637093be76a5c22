/*
 * Assigns ad flights from a named slot to the gaps between an issue's spreads, then signals a
 * completion listener. processAdSlot needs more than one spread and a slot name, and otherwise
 * completes at once. If slot ads are still downloading, it registers a one-shot SlotListener that
 * unregisters itself and continues once the download finishes. Otherwise it goes straight to
 * performPageViews. That method draws one flight per eligible spread, stores the results on the
 * issue as SlotAdInfo entries, and then calls onComplete.
 */
package fi.selbenix.editions.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.ads.interfaces.SlotListener
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.reader.model.SlotAdInfo

object SlotAdProcessor {
    interface CompletionListener {
        fun onComplete()
    }

    /**
     * Passes the same AdManager in all three roles, since it serves as the listening registry and
     * the slot ad source too.
     */
    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        issue: IssueViewModel,
        completionListener: CompletionListener
    ) = processAdSlot(
            adManager,
            adManager,
            adManager,
            issue,
            completionListener
        )

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        adManagerListening: AdManagerListening,
        slotAds: SlotAds,
        issue: IssueViewModel,
        completionListener: CompletionListener
    ) {
        if (issue.spreadCount() > 1) {
            // The also block yields the non-null slot name, so the elvis branch runs only when
            // adSlotName is null.
            issue.adSlotName?.also { slotName ->
                // Wait for the slot ads download to finish before assigning flights
                if (AdsPrivateApi.isDownloadingSlotAds(adManager)) {
                    adManagerListening.addSlotListener(
                        slotListener(adManagerListening, issue, slotName, slotAds, completionListener))
                } else {
                    performPageViews(issue, slotName, slotAds, completionListener)
                }
            } ?: completionListener.onComplete()
        } else {
            Log.debug("Not enough pages for slot ads.")
            completionListener.onComplete()
        }
    }

    private fun slotListener(
        adManagerListening: AdManagerListening,
        issue: IssueViewModel,
        slotName: String,
        slotAds: SlotAds,
        completionListener: CompletionListener
    ) = object : SlotListener {
        override fun slotAdsDownloaded() {
            // Removing itself first keeps a later download notification from assigning flights a
            // second time.
            adManagerListening.removeSlotListener(this)
            performPageViews(issue, slotName, slotAds, completionListener)
        }
    }


    private fun performPageViews(
        issueViewModel: IssueViewModel,
        slotName: String,
        slots: SlotAds,
        completionListener: CompletionListener
    ) {
        val infos = ArrayList<SlotAdInfo>()
        // The last spread is skipped because a slot ad is placed after its spread, and nothing
        // follows the last one.
        val finalSpread = issueViewModel.getSpread(issueViewModel.spreadCount() - 1)
        for (spreadModel in issueViewModel.spreads) {
            if (!spreadModel.noAdsAfter() && (spreadModel != finalSpread)) {
                Log.debug { "Calling nextFlightForSlot for slot '$slotName', spread index: ${spreadModel.indexInIssue}" }
                // Each call advances the slot's flight sequence, so flights are handed out in
                // spread order. A null result leaves that gap without an ad.
                val flight = slots.nextFlightForSlot(slotName)
                if (flight != null) {
                    Log.debug { "Got flight: $flight" }
                    // The ad position is the spread's index plus one, so a spread at index 2 gets
                    // its ad at position 3.
                    infos.add(SlotAdInfo(flight, spreadModel.indexInIssue + 1))
                }
            }
        }

        issueViewModel.addSlotInfos(infos)
        completionListener.onComplete()
    }
}
