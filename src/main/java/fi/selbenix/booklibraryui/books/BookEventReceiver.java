/*
 * Keeps a process-wide list of weak references to receivers, each bound to one book guid. The
 * constructor adds a receiver to the list and onDestroy takes it out. deliverCloseBook, which the
 * broadcaster calls, picks the live receivers that match and calls their listeners. Every access
 * to the list holds its lock.
 */
package fi.selbenix.booklibraryui.books;

import android.content.Context;

import androidx.annotation.Nullable;

import fi.selbenix.common.Guid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the close-book events of a {@link BookEventBroadcaster} for one book. Receivers are
 * held weakly, so one lives as long as the reader that made it.
 */
class BookEventReceiver {
    public interface Listener {
        void onCloseBook();
    }

    /**
     * Shared by all instances and by deliverCloseBook; entries whose receiver was collected stay
     * until an onDestroy or a delivery prunes them.
     */
    private static final List<WeakReference<BookEventReceiver>> sReceivers = new ArrayList<>();

    private final Guid mGuid;
    @Nullable private Listener mListener;

    public BookEventReceiver(Context context, Guid guid) {
        mGuid = guid;
        synchronized (sReceivers) {
            sReceivers.add(new WeakReference<>(this));
        }
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /** Stops delivery to this receiver. */
    public void onDestroy() {
        mListener = null;
        synchronized (sReceivers) {
            // Walking from the end means a removal by index never shifts an entry not yet visited.
            for (int i = sReceivers.size() - 1; i >= 0; i--) {
                BookEventReceiver receiver = sReceivers.get(i).get();
                if (receiver == null || receiver == this) {
                    sReceivers.remove(i);
                }
            }
        }
    }

    /**
     * A null guid reaches every receiver.
     */
    static void deliverCloseBook(@Nullable Guid guid) {
        // Matches are copied out under the lock and their listeners are called after it is
        // released, so a listener may create or destroy receivers during delivery.
        List<BookEventReceiver> receivers = new ArrayList<>();
        synchronized (sReceivers) {
            for (int i = sReceivers.size() - 1; i >= 0; i--) {
                BookEventReceiver receiver = sReceivers.get(i).get();
                if (receiver == null) {
                    sReceivers.remove(i);
                } else if (guid == null || guid.equals(receiver.mGuid)) {
                    receivers.add(receiver);
                }
            }
        }
        for (BookEventReceiver receiver : receivers) {
            // A receiver whose listener was never set, or was cleared by onDestroy, is skipped.
            Listener listener = receiver.mListener;
            if (listener != null) {
                listener.onCloseBook();
            }
        }
    }
}
