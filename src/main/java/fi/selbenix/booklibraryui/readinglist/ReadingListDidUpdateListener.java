package fi.selbenix.booklibraryui.readinglist;

import fi.selbenix.booklibraryui.model.ReadingList;

public interface ReadingListDidUpdateListener {
  /**
   * Both the previous and the new list are passed, so listeners can compare them.
   */
  void onUpdate(ReadingList oldReadingList, ReadingList newReadingList, boolean sync);

}
