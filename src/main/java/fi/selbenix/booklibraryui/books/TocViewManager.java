/*
 * Connects the TOC ListView and its adapter to a drawer layout. Tapping a row hands that entry's
 * BookPosition to the Listener and closes the drawer. Swiping stays locked closed while the drawer
 * is shut and is unlocked once the drawer reports it has opened, so opening happens through
 * openDrawer. openDrawer first selects the entry matching the current reading position.
 */
package fi.selbenix.booklibraryui.books;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.booklibraryui.bookscommon.BookPosition;

import java.util.List;

import org.readium.r2.shared.publication.Locator;

/**
 * This class manages TOC view and its opening and closing via a navigation drawer.
 */

public class TocViewManager implements DrawerLayout.DrawerListener
{
  private final TocViewAdapter mTocViewAdapter;

  private final DrawerLayout mDrawerLayout;
  private final ListView mTocView;

  public TocViewManager(@NonNull ListView tocListView,
                        @NonNull DrawerLayout drawerLayout,
                        @NonNull final Listener listener)
  {
    mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocListView.getContext()));

    mTocView = tocListView;
    tocListView.setAdapter(mTocViewAdapter);
    tocListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        TocViewEntry tocViewEntry = (TocViewEntry)mTocViewAdapter.getItem(position);
        listener.onTocItemClicked(tocViewEntry.getBookPosition());
        // Closes only if open, so a tap never triggers a redundant close.
        closeDrawer();
      }
    });
    mDrawerLayout = drawerLayout;
    // Starts locked closed, so the drawer cannot be swiped open before openDrawer is called.
    setAllowSwipe(false);
  }

  private void setAllowSwipe(boolean isAllowed)
  {
    if (isAllowed) {
      mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    } else {
      mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
  }

  /**
   * True only when the adapter has at least one row; an empty or null list gives false.
   */
  public boolean canDrawerOpen()
  {
    return mTocViewAdapter.getCount() > 0;
  }

  public void closeDrawer()
  {
    if (mDrawerLayout.isDrawerOpen(mTocView)) {
      mDrawerLayout.closeDrawer(mTocView);
    }
  }

  public boolean isDrawerOpen()
  {
    return mDrawerLayout.isDrawerOpen(mTocView);
  }

  @Override
  public void onDrawerClosed(View drawerView)
  {
    setAllowSwipe(false);
  }

  @Override
  public void onDrawerOpened(View drawerView)
  {
    setAllowSwipe(true);
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset)
  {
    // intentional no-op
  }

  @Override
  public void onDrawerStateChanged(int newState)
  {
    // intentional no-op
  }

  /**
   * Each entry's position is cast to the same subtype as the desired one, so all entries must
   * carry that position type.
   */
  public void openDrawer(BookPosition desiredBookPosition)
  {
    if (desiredBookPosition instanceof BookPosition.Epub) {
      PositionMarker desiredPositionMarker = ((BookPosition.Epub)desiredBookPosition).getPositionMarker();
      // Go through the toc view entries from the end, so the first matching entry ends up selected
      for (int i = mTocViewAdapter.getCount() - 1; i >= 0; i--) {
        TocViewEntry entry = (TocViewEntry)mTocViewAdapter.getItem(i);
        BookPosition.Epub bookPosition = (BookPosition.Epub)entry.getBookPosition();
        // Only an exact position match selects a row; a position inside a chapter but not equal to
        // its start selects nothing.
        if (bookPosition.getPositionMarker().compareTo(desiredPositionMarker) == 0) {
          mTocView.setSelection(i);
        }
      }
    } else if (desiredBookPosition instanceof BookPosition.Epub3) {
      Locator desiredLocator = ((BookPosition.Epub3)desiredBookPosition).getLocator();
      for (int i = mTocViewAdapter.getCount() - 1; i >= 0; i--) {
        TocViewEntry entry = (TocViewEntry)mTocViewAdapter.getItem(i);
        BookPosition.Epub3 bookPosition = (BookPosition.Epub3)entry.getBookPosition();
        // Matching uses only the resource href, so any position within a resource selects that
        // resource's entry with the lowest index.
        if (desiredLocator.getHref().isEquivalent(bookPosition.getLocator().getHref())) {
          mTocView.setSelection(i);
        }
      }
    }
    // Other position types, and positions with no match, open the drawer without changing the
    // selection.
    if (!mDrawerLayout.isDrawerOpen(mTocView)) {
      mDrawerLayout.openDrawer(mTocView);
    }
  }

  public void setTocList(List<TocViewEntry> tocViewEntryList)
  {
    mTocViewAdapter.setTocEntries(tocViewEntryList);
  }

  public void updateViews(Theme theme)
  {
    // The list background takes the page colour, while row text colours come from the adapter's
    // copy of the theme.
    mTocView.setBackgroundColor(theme.getPageColor());
    mTocViewAdapter.setTheme(theme);
  }

  public interface Listener
  {
    void onTocItemClicked(@NonNull BookPosition position);
  }
}
