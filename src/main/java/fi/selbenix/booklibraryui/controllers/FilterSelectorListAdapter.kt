/*
 * Feeds a RecyclerView with one row per filter, each showing the filter's icon, title and its
 * paired integer as a count, and highlights the row whose filter equals the current selection.
 * setFilters swaps the list and the selection together and redraws every row; until it is called
 * the list is null and getItemCount reports zero rows. Tapping a row hands that row's filter to
 * the constructor's callback.
 */
package fi.selbenix.booklibraryui.controllers

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBinding

internal class FilterSelectorListAdapter(private val layoutInflater: LayoutInflater, private val onClickListener: (Filter) -> Unit) :
    RecyclerView.Adapter<FilterItemViewHolder>() {

    private var filters: List<Pair<Filter, Int>>? = null
    private var currentSelection: Filter? = null

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FilterItemViewHolder, position: Int) {
        // Holders are recycled between positions, so the divider is reset on every bind: only row
        // 0 shows it, and a holder reused at row 3 must hide it again.
        if (position == 0) {
            holder.binding.booklibraryuiFilterItemTopDivider.visibility = View.VISIBLE
        } else {
            holder.binding.booklibraryuiFilterItemTopDivider.visibility = View.GONE
        }
        filters?.get(position)?.let { filter ->
            holder.binding.booklibraryuiFilterItemIcon.setImageResource(filter.first.imageResourceId)
            holder.binding.booklibraryuiFilterItem.setText(filter.first.titleResourceId)
            // Selection is matched with ==, so highlighting relies on Filter's equals; a null
            // selection highlights no row.
            if (filter.first == currentSelection) {
                holder.binding.root.setBackgroundColor(ColorProvider.filterListItemBackgroundSelectedColor)
            } else {
                holder.binding.root.setBackgroundColor(ColorProvider.filterListItemBackgroundColor)
            }
            holder.binding.booklibraryuiFilterItemCount.visibility = View.VISIBLE
            holder.binding.booklibraryuiFilterItemCount.text = filter.second.toString()

            holder.binding.root.setOnClickListener {
                onClickListener(filter.first)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterItemViewHolder {
        return FilterItemViewHolder(
            BooklibraryuiMediaFilterPickerItemBinding.inflate(
                layoutInflater,
                parent,
                false,
            ),
        )
    }

    override fun getItemCount(): Int {
        return this.filters?.size ?: 0
    }

    /**
     * The filter list and the selection are replaced as a pair so a redraw never mixes a new list
     * with an old selection.
     */
    fun setFilters(filters: List<Pair<Filter, Int>>, currentSelection: Filter) {
        this.filters = filters
        this.currentSelection = currentSelection
        // The whole list is rebound because both the items and which row is highlighted may have
        // changed.
        notifyDataSetChanged()
    }
}
