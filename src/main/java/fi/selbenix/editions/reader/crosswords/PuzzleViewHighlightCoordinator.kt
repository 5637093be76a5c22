/*
 * Decides whether to flash the puzzle view as a hint, using shared preferences. The hint shows
 * while no interaction has been recorded and the stored reminder count is at most 10. The count
 * rises at most once per process, because the session flag lives in the companion and all
 * instances share it. After userHasInteractedWithPuzzles is called, no further flashes happen.
 */
package fi.selbenix.editions.reader.crosswords

import android.content.Context
import androidx.core.content.edit
import fi.selbenix.common.utils.AndroidVersionUtils

class PuzzleViewHighlightCoordinator(
  private val view: PuzzleView,
  private val context: Context,
) {
  fun opportunityToHighlight() {
    AndroidVersionUtils.legacyPreferences(context).run {
      val userHasInteractedWithPuzzles: Boolean =
        getBoolean(PUZZLES_USER_HAS_INTERACTED_PREF, false)
      val numInteractiveReminders = getInt(PUZZLES_NUM_INTERACTIVE_REMINDERS_PREF, 0)
      // Counts 0 through 10 still allow a flash, so a stored count of 10 flashes once more and
      // becomes 11. Later calls in the same session keep flashing without changing the count.
      if (!userHasInteractedWithPuzzles && numInteractiveReminders <= 10) {
        if (!hintShownInSession) {
          edit {
            putInt(PUZZLES_NUM_INTERACTIVE_REMINDERS_PREF, numInteractiveReminders + 1)
          }
        }

        hintShownInSession = true
        view.flash()
      }
    }
  }

  fun userHasInteractedWithPuzzles() {
    AndroidVersionUtils.legacyPreferences(context).edit {
      putBoolean(PUZZLES_USER_HAS_INTERACTED_PREF, true)
    }
  }

  companion object {
    private const val PUZZLES_USER_HAS_INTERACTED_PREF = "fi.selbenix.puzzles.user_has_interacted"
    private const val PUZZLES_NUM_INTERACTIVE_REMINDERS_PREF =
      "fi.selbenix.puzzles.num_interactive_reminders"

    /**
     * Shared by every coordinator for the lifetime of the process.
     */
    private var hintShownInSession = false
  }
}
