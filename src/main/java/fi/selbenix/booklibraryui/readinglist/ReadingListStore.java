package fi.selbenix.booklibraryui.readinglist;

import fi.selbenix.booklibraryui.model.ReadingList;
import fi.selbenix.booklibraryui.model.ReadingListHost;

public interface ReadingListStore {
  ReadingList getReadingList();

  ReadingListHost getReadingListHost();

  void clear();

  /**
   * The new list comes first and the previous one second, the reverse of the listener's order.
   */
  void update(ReadingList readingList, ReadingList oldReadingList);

  void refresh();

  void addListener(ReadingListDidUpdateListener listener);

  void removeListener(ReadingListDidUpdateListener listener);

}
