/*
 * Decides whether to show a review prompt by combining a cooldown stored in SharedPreferences with
 * checks on the read-books list from the shared store provider. The cooldown check runs first and
 * can return false at once; otherwise the answer waits on the store's Single. A true answer also
 * records the current date, which starts the next cooldown.
 */
package fi.selbenix.booklibraryui

import android.content.SharedPreferences
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.NormalClock
import fi.selbenix.common.Optional
import fi.selbenix.common.getDate
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.putDate
import io.reactivex.Single
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

public class ReviewPrompt(
    public var reviewPromptConfig: BookLibraryAppconfig.ReviewPrompt,
    private val preferences: SharedPreferences,
    private val clock: Clock = NormalClock(),
) {
    private val readBooksListStore: ProviderSingleWrapper<Optional<ReadBooksListStore>> =
        Provider.readBooksListStore

    public fun opportuneMomentForReviewPrompt(): Single<Boolean> {
        val minimumDaysBetweenPrompts: Int = this.reviewPromptConfig.minimumDaysBetweenPrompts
        val lastPromptDate: Date? = this.preferences.getDate("lastpromptdate")
        val currentDate: Date = this.clock.currentDate
        if (lastPromptDate != null) {
            val calendarDaysAgo: Calendar = Calendar.getInstance()
            calendarDaysAgo.setTime(currentDate)
            // Moves the calendar back by the cooldown: with a cooldown of 30 and now at day 100,
            // the cutoff is day 70.
            calendarDaysAgo.add(Calendar.DAY_OF_YEAR, -minimumDaysBetweenPrompts)
            // A last prompt after the cutoff, such as day 80, means the cooldown is still running,
            // so the result is false.
            val enoughDaysPassedSinceLast: Boolean = lastPromptDate.after(calendarDaysAgo.getTime())
            if (enoughDaysPassedSinceLast) {
                return Single.just((false))
            }
        }
        return this.readBooksListStore.single.map { optionalReadBooksListStore ->
            val booksList: List<ReadingListItem> = optionalReadBooksListStore?.value?.serverReadBooksList?.items ?: emptyList()
            if (booksList.size < this.reviewPromptConfig.minimumBooksRead) {
                return@map false
            }
            val dateOldestBook: Date = booksList.minOf { item -> item.addDate }
            // Counts whole days and drops the remainder, so 47 hours since the oldest addition
            // counts as 1 day.
            val daysSinceOldestBook: Long = TimeUnit.DAYS.convert(
                currentDate.getTime() - dateOldestBook.getTime(), TimeUnit.MILLISECONDS
            )
            if (daysSinceOldestBook < this.reviewPromptConfig.minimumDaysAsUser) {
                return@map false
            }
            // The date is saved only when the answer is true, so later calls fall inside the
            // cooldown; apply writes asynchronously.
            val editor: SharedPreferences.Editor = this.preferences.edit()
            editor.putDate("lastpromptdate", currentDate)
            editor.apply()
            true
        }
    }
}
