/*
 * Publishes a reader model whose spread list has a pair of dynamic ad spreads placed around the
 * page the reader is on. The flow starts with the original model. Each call to handleNavigation
 * with the new page index may insert a pair from the provider, move the pair to flank the new
 * page, drop the half the reader did not land on, or remove the pair once the reader moves away
 * from it. Every published model is a copy of the original model with only its spread list
 * replaced, and insertedAds and adsSawByTheUser carry the state between calls.
 */
package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EditionsReaderDynamicAdsViewModelUpdater(
    private val originalViewModel: EditionsReaderModel,
    private val dynamicAdProvider: EditionsDynamicAdProviderInterface,
) {

    /**
     * Holds both halves of one flight's ad. Spreads are matched by id, and other returns the right
     * half for the left half's id and the left half for any other id.
     */
    data class InsertedAd(val leftAd: EditionsSpreadModel, val rightAd: EditionsSpreadModel) {
        val spreadIds: List<UUID>
            get() = listOf(leftAd.id, rightAd.id)

        fun other(spread: EditionsSpreadModel): EditionsSpreadModel {
            return if (leftAd.id == spread.id) {
                rightAd
            } else {
                leftAd
            }
        }
    }

    /**
     * True when either neighbour of the current page is one half of the ad, so the reader is still
     * next to it.
     */
    private fun adIsContiguous(ad: InsertedAd, leftSpread: EditionsSpreadModel?, rightSpread: EditionsSpreadModel?): Boolean {
        return leftSpread != null && ad.spreadIds.contains(leftSpread.id) ||
                rightSpread != null && ad.spreadIds.contains(rightSpread.id)
    }

    private fun adSpreadHasBeenSeen(adSpread: EditionsSpreadModel): Boolean {
        if (adsSawByTheUser.isEmpty()) {
            return false
        }
        return adsSawByTheUser.any {
            it.spreadIds.contains(adSpread.id)
        }
    }

    /**
     * As a StateFlow it keeps only the latest model and does not emit a value equal to the current
     * one.
     */
    private val viewModelMutableStateFlow = MutableStateFlow(originalViewModel)

    val viewModelSharedFlow: SharedFlow<EditionsReaderModel> = viewModelMutableStateFlow.asSharedFlow()

    /**
     * insertedAds holds the pair placed in the spreads, and adsSawByTheUser holds that pair once
     * the reader has landed on one of its halves. The seen pair is removed from the spreads and
     * both lists are cleared together.
     */
    private val insertedAds = mutableListOf<InsertedAd>()
    private val adsSawByTheUser = mutableListOf<InsertedAd>()

    /**
     * Does nothing when the page forbids ads after it or the provider has no flight. Otherwise it
     * builds the new list from the original spreads.
     */
    private fun opportunityToInsertAd(currentPage: Int) {
        if (originalViewModel.spreads[currentPage].noAdsAfter) return
        dynamicAdProvider.nextFlight()?.let {
            val newSpreads = originalViewModel.spreads.toMutableList()

            val adSpreadModelLeft = EditionsSpreadModel.Ad(EditionsAd.Dynamic(it))
            val adSpreadModelRight = EditionsSpreadModel.Ad(EditionsAd.Dynamic(it))

            // The left half goes before the page and the right half after it, with indexes taken
            // from the list as it grows. With 10 spreads and currentPage 3, the left half goes to
            // 3, the page moves to 4, and the right half goes to 5, since 5 < 10. On page 0 no
            // left half is placed and the right half goes to 1.
            var targetIndexLeft = currentPage
            if (targetIndexLeft > 0) {
                newSpreads.add(targetIndexLeft, adSpreadModelLeft)
                targetIndexLeft += 2
            }
            else {
                targetIndexLeft += 1
            }

            var targetIndexRight = targetIndexLeft
            // The right half is skipped when its slot is at or past the last index, as on the last
            // page. The pair is still recorded below.
            if (targetIndexRight < newSpreads.size - 1) {
                newSpreads.add(targetIndexRight, adSpreadModelRight)
            }

            insertedAds.add(InsertedAd(adSpreadModelLeft, adSpreadModelRight))

            val newViewModel = originalViewModel.copy(spreads = newSpreads)
            viewModelMutableStateFlow.value = newViewModel
        }
    }

    /**
     * Neighbours are read from the published model, which includes the ad spreads, and are null at
     * either end.
     */
    private fun spreadToTheLeft(index: Int): EditionsSpreadModel? {
        return if (index > 0) {
            viewModelMutableStateFlow.value.spreads[index - 1]
        } else {
            null
        }
    }

    private fun spreadToTheRight(index: Int): EditionsSpreadModel? {
        return if (index < viewModelMutableStateFlow.value.spreads.size - 1) {
            viewModelMutableStateFlow.value.spreads[index + 1]
        } else {
            null
        }
    }

    /**
     * Takes the index of the page now shown in the published model. With no pair placed it tries
     * an insert. Landing on an ad half that has already been seen changes nothing.
     */
    fun handleNavigation(index: Int) {
        if (insertedAds.isEmpty()) {
            opportunityToInsertAd(index)
        }
        else {
            val newSpreads = viewModelMutableStateFlow.value.spreads.toMutableList()
            val selectedSpread = newSpreads[index]
            if (!selectedSpread.isAd || !adSpreadHasBeenSeen(selectedSpread)) {
                // Landing on an unseen half keeps that half, drops the other one and marks the
                // pair as seen. A half not found in insertedAds ends the call.
                if (selectedSpread.isAd && !adSpreadHasBeenSeen(selectedSpread)) { // sawAdSpread
                    val adFromThisSpread = insertedAds.firstOrNull {
                        it.spreadIds.contains(selectedSpread.id)
                    } ?: return@handleNavigation

                    val nonHotspreadOfThatAd = adFromThisSpread.other(selectedSpread)
                    newSpreads.removeAll { it.id == nonHotspreadOfThatAd.id }

                    adsSawByTheUser.add(adFromThisSpread)

                    val newViewModel = originalViewModel.copy(spreads = newSpreads)
                    viewModelMutableStateFlow.value = newViewModel
                }
                else if (!selectedSpread.isAd && adsSawByTheUser.isNotEmpty()) { // sawAdSpreadPreviously
                    val adFromPreviousSpread = adsSawByTheUser.first()
                    if (!adIsContiguous(adFromPreviousSpread, spreadToTheLeft(index), spreadToTheRight(index))) {
                        newSpreads.removeAll { adFromPreviousSpread.spreadIds.contains(it.id) }
                        adsSawByTheUser.clear()
                        insertedAds.clear()

                        val newViewModel = originalViewModel.copy(spreads = newSpreads)
                        viewModelMutableStateFlow.value = newViewModel
                    }
                }
                else if (!selectedSpread.isAd && insertedAds.isNotEmpty()) { // neverSawAdSpread
                    var indexWithoutOldAd = index

                    // Old ad spreads before the current page shift its index once they are removed
                    newSpreads.forEachIndexed { adIndex, spread ->
                        if (insertedAds[0].spreadIds.contains(spread.id)) {
                            if (adIndex < index) {
                                indexWithoutOldAd--
                            }
                        }
                    }

                    newSpreads.removeAll {
                        insertedAds[0].spreadIds.contains(it.id)
                    }

                    // For example, [A, ad1, B, ad2, C, D, E] at index 4 has two halves before it,
                    // so the index becomes 2. After removal the left half goes to 2 and the right
                    // half to 4, giving [A, B, ad1, C, ad2, D, E].
                    var targetLeftIndex = indexWithoutOldAd
                    if (targetLeftIndex > 0) {
                        newSpreads.add(targetLeftIndex, insertedAds[0].leftAd)
                        targetLeftIndex += 2
                    }
                    else {
                        targetLeftIndex += 1
                    }

                    var targetRightIndex = targetLeftIndex
                    if (targetRightIndex < newSpreads.size - 1) {
                        newSpreads.add(targetRightIndex, insertedAds[0].rightAd)
                    }

                    val newViewModel = originalViewModel.copy(spreads = newSpreads)
                    viewModelMutableStateFlow.value = newViewModel
                }
            }
        }
    }
}
