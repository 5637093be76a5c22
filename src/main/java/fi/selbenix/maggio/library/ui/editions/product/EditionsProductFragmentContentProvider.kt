/*
 * Builds a product's editions as newest-first year or month sections and publishes the result on
 * contentFlow. A rebuild runs each time editionsStandalone.updateFlow fires; a patch runs when a
 * caller asks to expand a section. createModel turns per-year, per-month counts into sections,
 * loads contents only for the first two, and lifts the newest edition out as the top item.
 * updateModel later fills collapsed sections on request. updateContent runs both paths under one
 * mutex and keeps the last model, so later expansions patch it.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.editionCountsAsync
import fi.selbenix.editions.nextAsync
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.dateRangeForMonth
import fi.selbenix.maggio.library.util.dateRangeForYear
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TreeMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EditionsProductFragmentContentProvider(
    private val productTags: List<String>,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: CoroutineScope,
    localeContext: LocaleContext,
) {
    /**
     * Last model that was built without error. Expansion requests patch it, and it is left
     * unchanged when a build yields null.
     */
    private var previousModel: EditionsProductModel? = null
    /**
     * Serialises updateContent so a refresh and an expansion cannot interleave their reads and
     * writes of previousModel.
     */
    private val updateMutex = Mutex()

    private val dateFormatterMonths = SimpleDateFormat("LLLL yyyy", localeContext.locale)
    private val dateFormatterYears = SimpleDateFormat("yyyy", localeContext.locale)

    /**
     * No replay or buffer is configured, so emit suspends until subscribers receive the update,
     * and late subscribers miss earlier models.
     */
    private val contentMutableFlow = MutableSharedFlow<EditionsProductModelUpdate>()
    val contentFlow = contentMutableFlow.asSharedFlow()

    init {
        // Each signal triggers a full rebuild, because updateContent gets no expanded sections.
        editionsStandalone.updateFlow.onEach {
            updateContent()
        }.launchIn(lifecycleScope)
    }

    /**
     * Identifies a section to load; a null month means a whole-year section.
     */
    data class ExpandedSection(val year: Int, val month: Int?) {
        companion object {
            fun fromEditionsSection(section: EditionsSection) = ExpandedSection(
                year = section.year,
                month = section.month,
            )
        }
    }

    private suspend fun createModel(editionProvider: EditionProvider): EditionsProductModel? {
        val yearToMonthCountMap: Map<String, Map<String, Int>> =
            editionProvider.editionCountsAsync(productTags)
        // An empty map ends in updateContent emitting New(null).
        if (yearToMonthCountMap.isEmpty()) {
            Log.warn { "Got an empty edition count map" }
            return null
        }
        // The comparator sorts string keys in reverse, so the newest year comes first. Months
        // inside each year are ordered the same way below.
        val editionsSortedByYear = TreeMap<String, Map<String, Int>>(Comparator { key1, key2 ->
            key2.compareTo(key1)
        })
        editionsSortedByYear.putAll(yearToMonthCountMap)
        // Counts the sections created across all years; only the first two get their editions
        // loaded, and the rest start empty.
        var isSectionExpanded = 0
        val editions = editionsSortedByYear.entries.flatMap { (year, monthMap) ->
            val editionsSortedByMonth = TreeMap<String, Int>(Comparator { key1, key2 ->
                key2.compareTo(key1)
            })
            editionsSortedByMonth.putAll(monthMap)
            val monthCount = editionsSortedByMonth.keys.size
            if (monthCount == 0) {
                Log.error { "Got zero month count" }
                return null
            }
            // Integer division decides the grouping. For example, counts 8, 6 and 4 give 18 / 3 =
            // 6, so the year is split into months. Counts 7, 6 and 4 give 17 / 3 = 5, so the year
            // stays as one section.
            val averageEditionsPerMonth: Int = editionsSortedByMonth.values.sum() / monthCount
            if (averageEditionsPerMonth > 5) {
                // More than 5 editions per month on average, so split the year into months.
                val sections = editionsSortedByMonth.entries.map { (month, _) ->
                    sectionForMonth(year.toInt(), month.toInt(), editionProvider, isFirstTwoSectionsExpanded = isSectionExpanded < 2).also {
                        isSectionExpanded++
                    }
                }
                sections
            } else {
                // At most 5 editions per month on average, so just use yearly.
                val section = sectionForYear(year.toInt(), editionProvider, isFirstTwoSectionsExpanded = isSectionExpanded < 2).also {
                    isSectionExpanded++
                }
                listOf(section)
            }
        }.toMutableList()

        // Dig out the first edition from the section if possible
        val topEditionModel = editions.firstOrNull()?.let { topSection ->
            val topEditions = topSection.editions.toMutableList()
            // The newest edition of the first section becomes the top item. If it was that
            // section's only edition, the section is dropped instead of being left empty.
            val topEdition = topEditions.removeFirstOrNull()
            if (topEdition != null) {
                if (topEditions.isNotEmpty()) {
                    editions[0] = topSection.copy(editions = topEditions)
                } else {
                    editions.removeFirstOrNull()
                }
                EditionsProductModel(topEdition, editions)
            } else {
                // The first section has no editions, for example because its load failed or was
                // skipped. The whole model is then null even though counts exist.
                null
            }
        }

        return topEditionModel
    }

    /**
     * Reads only the first page from the provider's iterator and sorts it newest first. On any
     * error it logs and returns an empty section, which updateModel treats as collapsed and can
     * load again later. The default of true makes updateModel's calls always load.
     */
    private suspend fun sectionForMonth(
        year: Int,
        month: Int,
        editionProvider: EditionProvider,
        isFirstTwoSectionsExpanded: Boolean = true,
    ): EditionsSection {
        val (startDate, endDate) = dateRangeForMonth(year, month)
        val editions = run {
            var editions = listOf<Edition>()
            if (isFirstTwoSectionsExpanded) {
                try {
                    val iterator = editionProvider.editions(productTags, startDate, endDate)
                    val nextIterator = iterator.nextAsync()
                    editions = nextIterator.editions.sortedByDescending { it.date }
                } catch (e: Throwable) {
                    Log.warn(e)
                }
            }
            editions
        }
        // The title comes from the start of the month's date range.
        val monthTitle = dateFormatterMonths.format(startDate)
        return EditionsSection(
            title = monthTitle,
            editions = editions,
            year = year,
            month = month,
        )
    }

    /**
     * Same approach as sectionForMonth, using the year's date range and a null month.
     */
    private suspend fun sectionForYear(
        year: Int,
        editionProvider: EditionProvider,
        isFirstTwoSectionsExpanded: Boolean = true,
    ): EditionsSection {
        val (startDate, endDate) = dateRangeForYear(year)
        val editions = run {
            var editions = listOf<Edition>()
            if (isFirstTwoSectionsExpanded) {
                try {
                    val iterator = editionProvider.editions(productTags, startDate, endDate)
                    val nextIterator = iterator.nextAsync()
                    editions = nextIterator.editions.sortedByDescending { it.date }
                } catch (e: Throwable) {
                    Log.warn(e)
                }
            }
            editions
        }
        val yearTitle = dateFormatterYears.format(startDate)
        return EditionsSection(
            title = yearTitle,
            editions = editions,
            year = year,
            month = null,
        )
    }

    /**
     * Rebuilds when no sections are requested or no model exists yet; otherwise it patches
     * previousModel. The update is New only when expandedSections is empty. So an expansion that
     * arrives before any model exists still rebuilds, but it is emitted as Update.
     */
    private suspend fun updateContent(expandedSections: List<ExpandedSection> = listOf()) { updateMutex.withLock {
        // Do nothing if no edition provider is available
        val editionProvider = editionsStandalone.editionProviderOrNull() ?: return
        val editionsProductModel = if (expandedSections.isEmpty() || previousModel == null) {
            createModel(editionProvider)
        } else {
            updateModel(previousModel!!, expandedSections, editionProvider)
        }

        if (editionsProductModel != null) {
            previousModel = editionsProductModel
            val update = if (expandedSections.isEmpty()) {
                EditionsProductModelUpdate.New(editionsProductModel)
            } else {
                EditionsProductModelUpdate.Update(editionsProductModel)
            }
            contentMutableFlow.emit(update)
        } else {
            // previousModel keeps its old value, and subscribers receive a New update with no
            // model.
            val update = EditionsProductModelUpdate.New(null)
            contentMutableFlow.emit(update)
        }
    } }

    /**
     * Loads only sections that are still empty and match a request. A yearly section matches any
     * request with the same year; a monthly section also needs the same month. For example,
     * request (2023, 5) matches the 2023 yearly section or the May 2023 section. Sections that
     * already have editions are kept as they are.
     */
    private suspend fun updateModel(
        model: EditionsProductModel,
        expandedSections: List<ExpandedSection>,
        editionProvider: EditionProvider,
    ): EditionsProductModel {
        val newSections: List<EditionsSection> = model.sections.map { section ->
            var result = section
            val isNotExpanded = section.editions.isEmpty()
            val isInSectionList = expandedSections.any {
                it.year == section.year && (section.month == null || it.month == section.month)
            }
            val isExpandable = isNotExpanded && isInSectionList
            if (isExpandable) {
                // Sections with a month reload by month; sections without one reload by year.
                result = section.month?.let { month ->
                    sectionForMonth(section.year, month, editionProvider)
                } ?: sectionForYear(section.year, editionProvider)
            }
            result
        }
        return model.copy(sections = newSections)
    }

    fun updateWithExpandedSection(section: EditionsSection) =
        lifecycleScope.launchWithOuterScope {
            // Runs the patch path with this section's year and month as the only request.
            updateContent(listOf(ExpandedSection.fromEditionsSection(section)))
        }

    /**
     * Finds the edition by id, works out its year and month, and expands the matching section.
     * Nothing happens if there is no provider or editionAsync returns null.
     */
    fun updateWithSectionContainingEdition(id: UUID) =
        lifecycleScope.launchWithOuterScope {
            val editionProvider = editionsStandalone.editionProviderOrNull() ?: return@launchWithOuterScope
            editionProvider.editionAsync(id)?.let { edition ->
                val calendar = GregorianCalendar()
                calendar.time = edition.date
                // Calendar.MONTH counts from zero, so adding 1 gives the 1-based month that
                // sections use. For example, May gives 4 + 1 = 5.
                ExpandedSection(calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1)
            }?.let { expandedSection ->
                updateContent(listOf(expandedSection))
            }
        }
}
