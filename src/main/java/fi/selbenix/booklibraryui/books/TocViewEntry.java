/*
 * Immutable row for the TOC list: its title, indentation depth, an optional page number and the
 * book position to jump to when tapped. toString leaves out the position.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.bookscommon.BookPosition;

public class TocViewEntry
{
  @NonNull
  private final String mTitle;
  /**
   * Null when no page number is known; the adapter then shows an empty page label.
   */
  @Nullable
  private final Integer mPageNumber;
  /**
   * Zero marks a top-level entry; each further level adds one step of indentation in the list.
   */
  private final int mIndentationLevel;
  @NonNull
  private final BookPosition mBookPosition;

  public TocViewEntry(@NonNull String title,
                      int indentationLevel,
                      @Nullable Integer pageNumber,
                      @NonNull BookPosition bookPosition)
  {
    mTitle = title;
    mIndentationLevel = indentationLevel;
    mPageNumber = pageNumber;
    mBookPosition = bookPosition;
  }

  @NonNull
  public BookPosition getBookPosition()
  {
    return mBookPosition;
  }

  public int getIndentationLevel()
  {
    return mIndentationLevel;
  }

  @Nullable
  public Integer getPageNumber()
  {
    return mPageNumber;
  }

  @NonNull
  public String getTitle()
  {
    return mTitle;
  }

  @Override
  public String toString()
  {
    return "TocViewEntry{" +
        "title='" + mTitle + '\'' +
        ", indentationLevel=" + mIndentationLevel +
        ", pageNumber=" + mPageNumber +
        '}';
  }
}
