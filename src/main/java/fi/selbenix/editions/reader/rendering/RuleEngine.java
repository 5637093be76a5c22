/*
 * Queues reader operations on two worker threads in an order recomputed from shared state. Visible
 * pages of the issue being read come first, then the rest of that issue, then required operations,
 * then the others. An operation's intra-page priority and then its arrival order break ties.
 * Changing the current issue or the visible pages re-sorts the waiting queue. A separate single
 * thread tells lifecycle listeners when the current issue changes, and a lock-guarded set records
 * which issues are downloading.
 */
package fi.selbenix.editions.reader.rendering;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the render and processing operations of the reader on worker threads, most urgent first:
 * the visible pages of the issue being read, then the rest of that issue, then the processing of
 * issues being loaded. It also tells rendering lifecycle listeners when the issue being read
 * changes.
 */
public class RuleEngine {
    /**
     * Stored and returned for callers; the ordering here does not read it.
     */
    public enum ViewMode {
        PAGES,
        TOC_GRID
    }

    private static final int WORKER_COUNT = 2;

    /**
     * Counts up once per queued operation so that equal-priority operations run in the order they
     * were added.
     */
    private final AtomicLong mSequence = new AtomicLong();
    private final ExecutorService mExecutor;
    /**
     * One thread, so each end-and-begin notification finishes before the next change's starts.
     */
    private final ExecutorService mLifecycleExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new java.util.concurrent.LinkedBlockingQueue<>());
    /**
     * Copy-on-write lets listeners be added or removed while the lifecycle thread iterates.
     */
    private final List<IssueRenderingLifecycleListener> mLifecycleListeners = new CopyOnWriteArrayList<>();
    private final Set<String> mLoadingIssues = new HashSet<>();
    private volatile String mCurrentlyReadingIssue;
    private volatile ViewMode mViewMode = ViewMode.PAGES;
    /**
     * Replaced whole and never changed in place, so a comparator on another thread sees either the
     * old or the new set.
     */
    private volatile Set<Integer> mVisiblePages = new HashSet<>();

    private final class PrioritizedOperation implements Runnable {
        final Operation operation;
        final long sequence = mSequence.incrementAndGet();

        PrioritizedOperation(Operation operation) {
            this.operation = operation;
        }

        /**
         * Read anew on every comparison. Example with issue A being read and page 3 visible: A's
         * page 3 gives 0, A's page 7 gives 1, a required operation of issue B gives 2, anything
         * else 3.
         */
        int priority() {
            boolean current = operation.getIssueID() != null && operation.getIssueID().equals(mCurrentlyReadingIssue);
            if (current && mVisiblePages.contains(operation.getPageIndex())) {
                return 0;
            }
            if (current) {
                return 1;
            }
            return operation.isRequired() ? 2 : 3;
        }

        @Override public void run() {
            operation.run();
        }
    }

    public RuleEngine() {
        Comparator<Runnable> order = (a, b) -> {
            PrioritizedOperation first = (PrioritizedOperation) a;
            PrioritizedOperation second = (PrioritizedOperation) b;
            int byPriority = Integer.compare(first.priority(), second.priority());
            if (byPriority != 0) {
                return byPriority;
            }
            int byPagePriority = Integer.compare(first.operation.getIntraPagePriority(), second.operation.getIntraPagePriority());
            return byPagePriority != 0 ? byPagePriority : Long.compare(first.sequence, second.sequence);
        };
        // Core and maximum sizes are equal and the queue is unbounded, so extra work waits in the
        // queue rather than starting threads; the capacity of 16 only sizes its start.
        mExecutor = new ThreadPoolExecutor(WORKER_COUNT, WORKER_COUNT, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(16, order));
    }

    public void addOperation(Operation operation) {
        // While fewer than two workers exist, ThreadPoolExecutor hands the operation straight to a
        // new thread, skipping the ordering.
        mExecutor.execute(new PrioritizedOperation(operation));
    }

    public void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        mLifecycleListeners.add(listener);
    }

    public void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        mLifecycleListeners.remove(listener);
    }

    /**
     * The issue the reader shows, or null when it shows none. Listeners hear of the change on a
     * worker thread, since beginning a rendering context may read files.
     */
    public void setCurrentlyReadingIssue(String issueID) {
        final String previous = mCurrentlyReadingIssue;
        // Null-safe equality; setting the same issue again neither re-sorts nor notifies.
        if (previous == null ? issueID == null : previous.equals(issueID)) {
            return;
        }
        mCurrentlyReadingIssue = issueID;
        reorderQueuedOperations();
        // For each listener the end of the previous issue comes before the begin of the new one. A
        // listener that throws is logged and the next listener still runs, though its own begin is
        // skipped if its end threw.
        mLifecycleExecutor.execute(() -> {
            for (IssueRenderingLifecycleListener listener : mLifecycleListeners) {
                try {
                    if (previous != null) {
                        listener.issueRenderingContextDidEndForIssue(previous);
                    }
                    if (issueID != null) {
                        listener.issueRenderingContextDidBeginForIssue(issueID);
                    }
                } catch (RuntimeException e) {
                    Log.error("Rendering lifecycle listener failed", e);
                }
            }
        });
    }

    public String getCurrentlyReadingIssue() {
        return mCurrentlyReadingIssue;
    }

    public void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;
    }

    public ViewMode getViewMode() {
        return mViewMode;
    }

    /**
     * Indexes (in the issue) of the pages on screen; their renderings go first.
     */
    public void setVisiblePages(int[] pageIndexes) {
        Set<Integer> pages = new HashSet<>();
        for (int index : pageIndexes) {
            pages.add(index);
        }
        mVisiblePages = pages;
        reorderQueuedOperations();
    }

    private void reorderQueuedOperations() {
        // A PriorityBlockingQueue does not re-sort entries whose priority changed, so draining and
        // re-adding them rebuilds the order; operations already running are unaffected.
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) mExecutor).getQueue();
        List<Runnable> queued = new ArrayList<>();
        queue.drainTo(queued);
        queue.addAll(queued);
    }

    public synchronized void downloadBegan(String issueID) {
        // A set, so two begins for one issue are undone by a single end.
        mLoadingIssues.add(issueID);
    }

    public synchronized void downloadDidEnd(String issueID) {
        mLoadingIssues.remove(issueID);
    }

    public synchronized void processingBegan(String issueID) {
        Log.debug("Processing began for " + issueID);
    }

    public synchronized void mandatoryPagesProcessed(String issueID) {
        Log.debug("Mandatory pages processed for " + issueID);
    }

    public synchronized List<String> getLoadingIssues() {
        return new ArrayList<>(mLoadingIssues);
    }
}
