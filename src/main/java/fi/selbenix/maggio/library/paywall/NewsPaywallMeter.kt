/*
 * Counts free article reads per calendar month, storing the publisher ids read and the time of the
 * last read as one map under a single key in a MeterDataStore. Every read goes through
 * checkedPersistedValues, which wipes the stored map once its timestamp falls outside the clock's
 * current year and month. Counts therefore reset lazily on the first access in a new month.
 * Separately, a timer from timerFactory fires at the start of each next month, reschedules itself
 * and calls periodChangeListener so the owner can refresh.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.interfaces.Clock
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

private const val KEY = "RichieNewsPaywall"
private const val KEY_USED_IDS = "UsedIds"
private const val KEY_CALENDAR_PERIOD = "CalendarPeriod"

public class NewsPaywallMeter(
    public val meterConfig: NewsPaywallMeterConfig,
    private val meterDataStore: MeterDataStore,
    private val clock: Clock,
    private val timerFactory: (Date, () -> Unit) -> ScheduledRunner
) {
    public var periodChangeListener: (() -> Unit)? = null

    public val getAccessText: String
        get() = meterConfig.getAccessString

    /**
     * True when the remaining count is 0, which includes the case where more ids are stored than
     * freeArticlesPerPeriod.
     */
    public val areAllFreeArticlesUsed: Boolean
        get() = numberOfRemainingFreeArticles() == 0

    public val remainingFreeArticlesStateText: String
        get() {
            val remainingFreeArticles = numberOfRemainingFreeArticles()
            return meterConfig.freeArticlesFormatString.formattedForCount(remainingFreeArticles)
        }

    public val freeArticlesPerPeriod: Int
        get() = meterConfig.freeArticlesPerPeriod

    init {
        // The first timer is scheduled during construction, before any periodChangeListener can be
        // assigned. If it fires before assignment, the call is just skipped.
        scheduleTimerToNotifyWhenPeriodChanges()
    }

    public fun hasAccessTo(publisherId: String): Boolean {
        return idsWithAccess().contains(publisherId)
    }

    public fun numberOfUsedFreeArticles(): Int {
        return idsWithAccess().count()
    }

    public fun numberOfRemainingFreeArticles(): Int {
        val remaining = meterConfig.freeArticlesPerPeriod - numberOfUsedFreeArticles()
        // Example: with 3 per period and 5 stored ids the difference is -2, which is clamped to 0.
        return if (remaining < 0) 0 else remaining
    }

    public fun useFreeArticle(publisherId: String) {
        if (areAllFreeArticlesUsed) {
            return
        }

        // Reading through checkedPersistedValues drops ids from an earlier month, so the new id
        // starts a fresh list. The id is appended even if already present, and each copy counts
        // toward the limit.
        val persistedValues = checkedPersistedValues()

        @Suppress("UNCHECKED_CAST")
        val usedIds = persistedValues[KEY_USED_IDS] as Array<String>? ?: arrayOf<String>()
        persistedValues[KEY_USED_IDS] = usedIds + publisherId
        // Stamping the current time keeps the entry inside the current month for
        // checkedPersistedValues.
        persistedValues[KEY_CALENDAR_PERIOD] = clock.currentDate.time

        meterDataStore.set(KEY, persistedValues)
    }

    private fun idsWithAccess(): List<String> {
        @Suppress("UNCHECKED_CAST")
        return (checkedPersistedValues()[KEY_USED_IDS] as Array<String>? ?: arrayOf()).toList()
    }

    /**
     * A missing or out-of-period timestamp also writes an empty map back to the store before it is
     * returned.
     */
    private fun checkedPersistedValues(): MutableMap<String, Any?> {
        val persistedValues = meterDataStore.get(KEY) ?: mapOf()

        // Expects the timestamp stored as a Long, as useFreeArticle writes it.
        if (isDateInCurrentPeriod(persistedValues[KEY_CALENDAR_PERIOD]?.let { Date(it as Long) })) {
            return persistedValues.toMutableMap()
        }

        val newValues = mutableMapOf<String, Any?>()
        meterDataStore.set(KEY, newValues)
        return newValues
    }

    private fun isDateInCurrentPeriod(date: Date?): Boolean {
        if (date == null) {
            return false
        }

        val persistedCal = GregorianCalendar()
        persistedCal.time = date
        val currentCal = GregorianCalendar()
        currentCal.time = clock.currentDate

        // Only a matching year and month count as one period. A timestamp from late on the last
        // day of a month is already out of period an hour later on the first of the next month.
        return currentCal.get(Calendar.YEAR) == persistedCal.get(Calendar.YEAR) &&
            currentCal.get(Calendar.MONTH) == persistedCal.get(Calendar.MONTH)
    }

    private fun scheduleTimerToNotifyWhenPeriodChanges() {
        val startOfNextPeriod = startOfNextPeriod()

        timerFactory(startOfNextPeriod) {
            // Rescheduling happens first, using the clock's time when the timer fires, so each
            // month boundary gets its own timer.
            scheduleTimerToNotifyWhenPeriodChanges()
            periodChangeListener?.invoke()
        }
    }

    private fun startOfNextPeriod(): Date {
        val calendar = GregorianCalendar()
        calendar.time = clock.currentDate
        // The day is set to 1 before advancing the month so that lenient rollover from a 31st
        // cannot skip a month. Month 11 plus one rolls into January of the next year. Example: the
        // 15th at 10:30 gives the 1st of the next month at 00:00:00.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return calendar.time
    }

    public fun debug_resetMeter() {
        // Clears both the used ids and the timestamp. The next read finds no timestamp and stores
        // a fresh empty map.
        val newValues = mutableMapOf<String, Any>()
        meterDataStore.set(KEY, newValues)
    }
}
