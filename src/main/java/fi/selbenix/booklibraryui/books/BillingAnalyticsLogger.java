/*
 * Follows page navigation per book from reader UI events and sends a book page display analytics
 * event only when the reader moves exactly one page forward within an unchanged page count.
 * onPresented creates a fresh state for the book's GUID and remembers the reading activity's id.
 * Navigation and layout events update that state, and onDismissed drops it. Extra attributes set
 * beforehand are merged into every logged event.
 */
package fi.selbenix.booklibraryui.books;

import android.app.Activity;

import androidx.annotation.NonNull;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class BillingAnalyticsLogger implements ReaderUiEventListener {
    private final AdManager mAdManager;
    /**
     * The map is stored as given, not copied, so later changes to it show up in later events; null
     * means no extras.
     */
    private Map<String, Object> mExtraAttributes;

    public BillingAnalyticsLogger(AdManager adManager) {
        mAdManager = adManager;
        mStates = new HashMap<>();
    }

    /**
     * Builds the path [page, display] with the GUID and page count. Extra keys are put last, so an
     * extra named guid or pages replaces that value. Errors are logged and reported, never thrown.
     */
    private void logPageDisplayEvent(@NonNull Book book, int numberOfPages) {
        try {
            JSONArray path = new JSONArray();
            path.put("page");
            path.put("display");

            JSONObject userEventData = new JSONObject();
            userEventData.put("guid", book.getGuid().toString());
            userEventData.put("pages", numberOfPages);
            if (mExtraAttributes != null) {
                for (String key : mExtraAttributes.keySet()) {
                    userEventData.put(key, mExtraAttributes.get(key));
                }
            }
            mAdManager.addAnalyticsEvent("book", path, userEventData);
        } catch (Exception e) {
            Log.error("Cannot log page display event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        }
    }

    // states
    private final HashMap<Guid, BookState> mStates;
    /**
     * Id of the last presented ReadingActivity; navigation compares against it, and dismissal
     * removes state only when it matches.
     */
    private UUID mCurrentActivityId;

    /**
     * A value of -1 in either field means no page is known yet.
     */
    public static class BookState {
        int currentPageNumber = -1;
        int currentPageCount = -1;

        public BookState() {
        }

        public boolean hasCurrentPage() {
            return (this.currentPageNumber != -1 && this.currentPageCount != -1);
        }
    }

    @Override
    public void onPresented(Activity activity, Book book, String themeName, Orientation orientation) {
        mStates.put(book.getGuid(), new BookState());

        if (activity instanceof ReadingActivity) {
            mCurrentActivityId = ((ReadingActivity) activity).activityId;
        }
    }

    @Override
    public void onNavigatedToPage(Activity activity, Book book, int newNumber, int newTotal) {
        if (activity instanceof ReadingActivity) {
            // A mismatch only produces a warning; the event is still applied below.
            if (!((ReadingActivity) activity).activityId.equals(mCurrentActivityId)) {
                Log.warn("Activity ids don't match, ignoring event");
            }
        }

        BookState state = mStates.get(book.getGuid());
        if (state == null) {
            Log.warn("No state available for GUID on navigation event: " + book.getGuid());
            HashMap<String, String> info = new HashMap<>();
            info.put("GUID", book.getGuid().toString());
            RichieErrorReporting.INSTANCE.sendErrorReport("No state available on navigation event", "Extra info", info);
            return;
        }

        // Example: with the state at page 4 of 120, a new position of 5 of 120 logs with pages
        // 120. A new position of 5 of 118 or 6 of 120, or the first event after onPresented, only
        // updates the state.
        if (state.hasCurrentPage()) {
            // Log only a step forward to the next page within the same page count.
            if (state.currentPageCount == newTotal && (state.currentPageNumber + 1) == newNumber) {
                logPageDisplayEvent(book, newTotal);
            }
        }

        state.currentPageNumber = newNumber;
        state.currentPageCount = newTotal;
    }

    @Override
    public void onTocOpened(Activity activity, Book book) {
        // Do nothing;
    }

    @Override
    public void onTocClosed(Activity activity, Book book) {
        // Do nothing;
    }

    @Override
    public void onFontSizeChanged(Activity activity, Book book, int newFontSize) {
        // Do nothing;
    }

    @Override
    public void onThemeChanged(Activity activity, Book book, String newThemeName) {
        // Do nothing;
    }

    @Override
    public void onLayoutChanged(Activity activity, Book book, Orientation orientation, int newNumber, int newTotal) {
        // Late pagination: update the tracked page without logging a display event.
        BookState state = mStates.get(book.getGuid());
        // Missing state here only produces a warning, whereas a navigation event with missing
        // state also sends an error report.
        if (state == null) {
            Log.warn("No state available for GUID: " + book.getGuid());
            return;
        }

        state.currentPageNumber = newNumber;
        state.currentPageCount = newTotal;
    }

    @Override
    public void onDismissed(Activity activity, Book book) {
        // A dismissal from another activity instance, or from an activity that is not a reading
        // activity, leaves the state in place.
        if (activity instanceof ReadingActivity) {
            if (((ReadingActivity) activity).activityId.equals(mCurrentActivityId)) {
                mStates.remove(book.getGuid());
            }
        }
    }

    public void setExtraAttributes(Map<String, Object> extraAttributes) {
        mExtraAttributes = extraAttributes;
    }
}
