/*
 * Adapts a list of category descriptions to RecyclerView rows, optionally preceded by a
 * non-clickable title row. Resource flags read at construction decide whether the title row and a
 * top divider are shown. The title row shifts every category's position by one. Each category row
 * is drawn by LinkListItemHelper, and a tap on it passes its CategoryDescription to the click
 * callback.
 */
package fi.selbenix.booklibraryui.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.CategoryDescription
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.LinkListItemHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding

public class AllBooksCategoryListAdapter(
    private val layoutInflater: LayoutInflater,
    categoryListIconProvider: CategoryListIconProvider?,
    private val onClickListener: (CategoryDescription) -> Unit
) : RecyclerView.Adapter<CategoryListItemViewHolder>() {
    private val fontProvider = Provider.fontProvider
    private val colorProvider = Provider.colorProvider
    private val titleFont: Typeface = fontProvider.getCategoryListTitleFont() ?: Typeface.DEFAULT
    /**
     * Both flags come from boolean resources in init and stay fixed for the adapter's life.
     */
    private val showCategoryListTitle: Boolean
    private val showTopDivider: Boolean

    /**
     * Null until setCategories is called; a null list and an empty list both produce no rows at
     * all.
     */
    private var categories: List<CategoryDescription>? = null
    private val linkListItemHelper: LinkListItemHelper

    init {
        val context = layoutInflater.context
        showCategoryListTitle = context.resources.getBoolean(R.bool.booklibraryui_show_category_list_title)
        showTopDivider = context.resources.getBoolean(R.bool.booklibraryui_show_category_list_top_divider)
        linkListItemHelper = LinkListItemHelper(context, categoryListIconProvider)
    }

    public fun setCategories(categories: List<CategoryDescription>?) {
        this.categories = categories
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryListItemViewHolder {
        val binding =
            BooklibraryuiCategoryListItemBinding.inflate(layoutInflater, parent, false)
        return CategoryListItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CategoryListItemViewHolder, position: Int) {
        val context = layoutInflater.context
        val binding = holder.binding
        // The title row strips click handling, focus and background so it reads as a heading, and
        // it hides its arrow and divider.
        if (position == 0 && showCategoryListTitle) {
            binding.categoryListItem.text = context.getString(R.string.booklibraryui_categories)
            binding.categoryListItem.setTextColor(colorProvider.getPrimaryDarkColor())
            binding.categoryListItem.typeface = titleFont
            binding.categoryListItemArrow.visibility = View.GONE
            binding.root.isClickable = false
            binding.root.isFocusable = false
            binding.root.setOnClickListener(null)
            binding.root.background = null
            binding.booklibraryuiCategoryListItemDivider.visibility = View.INVISIBLE
        } else {
            // The title row, when shown, shifts category indices by one
            val showHeader = if (showCategoryListTitle) 1 else 0
            // Example with the title shown: position 1 maps to category 0, and position 3 maps to
            // category 2.
            val index = if (showHeader != 0) position - 1 else position
            // Only the first category row (position 1 with the title, 0 without) can get a top
            // divider, and only if the resource enables it.
            val topDivider = showTopDivider && position == showHeader
            // With the title shown and three categories, position 3 equals the size, so the last
            // row is the only one without a bottom divider.
            val bottomDivider = !(position == categories?.size)
            val description = categories?.get(index)
            linkListItemHelper.updateView(context,
                binding,
                topDivider,
                false,
                bottomDivider,
                true,
                description?.title ?: "",
                description?.iconIdentifier) { description?.let(onClickListener) }
        }
    }

    override fun getItemCount(): Int {
        val size = categories?.size ?: 0
        val titleSpace = if (showCategoryListTitle) 1 else 0

        // An empty or null list gives zero rows, so the title row never appears alone; otherwise
        // one extra row is counted for the title.
        return if (size <= 0) {
            0
        } else size + titleSpace
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && showCategoryListTitle) {
            Type.HEADER.ordinal
        } else {
            Type.ITEM.ordinal
        }
    }

    public enum class Type {
        HEADER,
        ITEM
    }
}
