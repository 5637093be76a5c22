/*
 * ListView adapter that shows a flat list of TocViewEntry rows. Nesting is drawn through
 * indentation: level 0 is bold with no margin, and deeper levels use a light face with a left
 * margin of level times 20dp. The page number is drawn in the theme's text colour at reduced
 * alpha. The setters for entries and theme call notifyDataSetChanged so the list redraws, and a
 * null entry list shows zero rows.
 */
package fi.selbenix.booklibraryui.books;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;

import java.util.List;

class TocViewAdapter extends BaseAdapter
{
  @NonNull
  private final LayoutInflater mLayoutInflater;
  @Nullable
  private Theme mTheme;
  @Nullable
  private List<TocViewEntry> mTocEntries;
  /**
   * Pixels per indentation level, converted once from 20dp.
   */
  private final int mIndentationWidth;

  public TocViewAdapter(@NonNull LayoutInflater layoutInflater)
  {
    mLayoutInflater = layoutInflater;
    mTheme = Theme.getDefaultTheme(mLayoutInflater.getContext());
    mIndentationWidth = (int)Helpers.convertDpToPixels(mLayoutInflater.getContext(), 20);
  }

  @Override
  public int getCount()
  {
    return mTocEntries != null ? mTocEntries.size() : 0;
  }

  @Override
  public Object getItem(int position)
  {
    return mTocEntries != null ? mTocEntries.get(position) : null;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @SuppressLint("SetTextI18n")
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    final TocEntryViewHolder viewHolder;
    // Reuses recycled rows, finding the two labels once and keeping them in the view's tag.
    if (convertView == null) {
      convertView = mLayoutInflater.inflate(R.layout.toc_entry, parent, false);
      viewHolder = new TocEntryViewHolder();
      viewHolder.titleLabel = (TextView) convertView.findViewById(R.id.tocEntryTitleLabel);
      viewHolder.pageNumberLabel = (TextView) convertView.findViewById(R.id.tocEntryPageNumberLabel);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (TocEntryViewHolder) convertView.getTag();
    }

    // The ListView asks only for positions below getCount, which is 0 while the list is null, so a
    // list exists whenever a row is built.
    Assertions.assertTrue(mTocEntries != null);
    TocViewEntry tocViewEntry = mTocEntries.get(position);
    viewHolder.titleLabel.setText(tocViewEntry.getTitle());

    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewHolder.titleLabel.getLayoutParams();
    if (tocViewEntry.getIndentationLevel() == 0) {
      viewHolder.titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
      layoutParams.leftMargin = 0;
    } else {
      viewHolder.titleLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
      // For level 2 the margin is 2 × 20dp = 40dp in pixels; the margin is set on both branches
      // because recycled rows keep their old layout params.
      layoutParams.leftMargin = tocViewEntry.getIndentationLevel() * mIndentationWidth;
    }

    if (tocViewEntry.getPageNumber() != null) {
      viewHolder.pageNumberLabel.setText(Integer.toString(tocViewEntry.getPageNumber()));
    } else {
      // A null page number clears the label, so a recycled row does not keep a previous entry's
      // number.
      viewHolder.pageNumberLabel.setText(null);
    }

    viewHolder.titleLabel.setTextColor(mTheme.getTocEntryTitleColor());
    int pageNumberColor = mTheme.getTextColor();
    // The AND keeps the RGB bits and caps alpha at 0x66: an opaque 0xFF333333 becomes 0x66333333,
    // about 40% opacity.
    pageNumberColor &= 0x66FFFFFF;
    viewHolder.pageNumberLabel.setTextColor(pageNumberColor);
    return convertView;
  }

  public void setTheme(@Nullable Theme theme)
  {
    // Null restores the default theme instead of being stored.
    mTheme = theme != null ? theme : Theme.getDefaultTheme(mLayoutInflater.getContext());
    notifyDataSetChanged();
  }

  public void setTocEntries(@Nullable List<TocViewEntry> tocEntries)
  {
    mTocEntries = tocEntries;
    notifyDataSetChanged();
  }

  private static class TocEntryViewHolder
  {
    TextView titleLabel;
    TextView pageNumberLabel;
  }
}
