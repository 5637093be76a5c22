package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Tree of table-of-contents entries. The top-level list is stored as given.
 */
class Toc
{
  @NonNull private final List<TocEntry> mTopLevelEntries;

  public Toc(@NonNull List<TocEntry> topLevelEntries)
  {
    mTopLevelEntries = topLevelEntries;
  }

  /**
   * Returns null when the entry is not found or nothing follows it.
   */
  public @Nullable TocEntry nextTocEntry(@NonNull TocEntry tocEntry)
  {
    return nextTocEntry(tocEntry, mTopLevelEntries, false);
  }

  public @Nullable TocEntry tocEntryWithTargetIdentifier(@NonNull String targetIdentifier)
  {
    return tocEntryWithTargetIdentifier(targetIdentifier, mTopLevelEntries);
  }

  /**
   * Helper function to get a next toc entry. Performs a recursive depth-first search.
   */
  private static @Nullable TocEntry nextTocEntry(@NonNull TocEntry desiredEntry, @NonNull List<TocEntry> tocEntries, boolean foundDesiredEntry)
  {
    for (TocEntry tocEntry : tocEntries) {
      // On previous iteration, we found that the desired entry was a past entry, so this is the next one
      if (foundDesiredEntry) {
        return tocEntry;
      }

      // Identity comparison, so desiredEntry must be an instance taken from this tree.
      if (tocEntry == desiredEntry) {
        foundDesiredEntry = true;
      }

      // Is there any children? If so, recurse into.
      if (tocEntry.getChildren().size() > 0) {
        // The flag is passed down, so an entry's first child is its successor. Example: for A with
        // children A1 and A2, next(A) is A1 and next(A1) is A2.
        TocEntry returnValue = nextTocEntry(desiredEntry, tocEntry.getChildren(), foundDesiredEntry);
        if (null != returnValue) {
          return returnValue;
        }
        foundDesiredEntry = foundDesiredEntry || containsTocEntry(desiredEntry, tocEntry.getChildren());
      }
    }
    return null;
  }

  private static boolean containsTocEntry(@NonNull TocEntry desiredEntry, @NonNull List<TocEntry> tocEntries)
  {
    for (TocEntry tocEntry : tocEntries) {
      if (tocEntry == desiredEntry || containsTocEntry(desiredEntry, tocEntry.getChildren())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Helper function to find the toc entry with the given target identifier. Performs a recursive depth-first search.
   */
  private static @Nullable TocEntry tocEntryWithTargetIdentifier(@NonNull String targetIdentifier,
                                                                 @NonNull List<TocEntry> tocEntries)
  {
    for (TocEntry tocEntry : tocEntries) {
      // The first match in depth-first order wins, even if identifiers repeat.
      if (tocEntry.getTargetIdentifier().equals(targetIdentifier)) {
        return tocEntry;
      }

      // Is there any children? If so, recurse into.
      if (tocEntry.getChildren().size() > 0) {
        TocEntry returnValue = tocEntryWithTargetIdentifier(targetIdentifier, tocEntry.getChildren());
        if (null != returnValue) {
          return returnValue;
        }
      }
    }
    return null;
  }

  @NonNull
  public List<TocEntry> getTopLevelEntries()
  {
    return mTopLevelEntries;
  }
}
