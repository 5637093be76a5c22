/*
 * Drives a table-of-contents drawer: a ListView of articles held in a DrawerLayout, filled through
 * setTocList and opened from code with openDrawer. Tapping an article hands that article's first
 * Page to the Listener and closes the drawer. The manager listens to its own drawer. It starts
 * locked closed so the user cannot swipe it open, is unlocked once opened so it can be swiped
 * shut, and is locked again on close, with the Listener told of each open and close.
 */
package fi.selbenix.editions.reader.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.editions.reader.model.Article;
import fi.selbenix.editions.reader.model.Page;

import java.util.List;

public class TocViewManager implements DrawerLayout.DrawerListener {
    public interface Listener {
        void onTocOpened();
        void onTocItemClicked(Page pageIndex);
        void onTocClosed();
    }

    private final Listener mListener;
    private final TocViewAdapter mTocViewAdapter;
    private final DrawerLayout mDrawerLayout;
    private final ListView mTocView;

    public TocViewManager(@NonNull ListView tocView, @NonNull DrawerLayout drawerLayout, @NonNull Listener listener) {
        mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));
        mTocView = tocView;
        mTocView.setAdapter(mTocViewAdapter);
        mTocView.setOnItemClickListener((parent, view, position, id) -> {
            listener.onTocItemClicked(mTocViewAdapter.getItem(position).getFirstPage());
            closeDrawer();
        });
        mDrawerLayout = drawerLayout;
        mDrawerLayout.addDrawerListener(this);
        mListener = listener;
        // LOCK_MODE_LOCKED_CLOSED stops the user from swiping the drawer open but still lets
        // openDrawer open it from code.
        setAllowSwipe(false);
    }

    public void setTocList(@NonNull List<Article> items) {
        mTocViewAdapter.setTocArticles(items);
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView))
            mDrawerLayout.closeDrawer(mTocView);
    }


    public void openDrawer(int pageIndex) {
        // The scan runs from the last article back and selects the first one whose first-page
        // index is at most pageIndex + 1. For example, pageIndex 4 gives 5, and with first pages
        // 1, 3, 6 the article starting at 3 is selected. If no article qualifies, the selection is
        // left unchanged.
        int pageCountingFromZero = pageIndex + 1;
        for (int i = mTocViewAdapter.getCount() - 1; i >= 0; --i) {
            if (pageCountingFromZero >= mTocViewAdapter.getItem(i).getIndexOfFirstPage()) {
                mTocView.setSelection(i);
                break;
            }
        }
        if (!mDrawerLayout.isDrawerOpen(mTocView))
            mDrawerLayout.openDrawer(mTocView);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    /**
     * True only when the adapter holds at least one article.
     */
    public boolean canDrawerOpen() {
        return mTocViewAdapter.getCount() > 0;
    }

    // ----------------------------------------------------------------------
    // region: Private
    // ----------------------------------------------------------------------

    private void setAllowSwipe(boolean allowSwipe) {
        if (allowSwipe) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    // endregion

    // ----------------------------------------------------------------------
    // region: DrawerLayout.DrawerListener interface implementation
    // ----------------------------------------------------------------------

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {}

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        // Unlocking while open lets the user swipe the drawer shut.
        setAllowSwipe(true);
        mListener.onTocOpened();
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        // Locking again on close restores the constructor's state, so after each close only
        // openDrawer can bring the drawer back.
        setAllowSwipe(false);
        mListener.onTocClosed();
    }

    @Override
    public void onDrawerStateChanged(int newState) {}

    // endregion
}
