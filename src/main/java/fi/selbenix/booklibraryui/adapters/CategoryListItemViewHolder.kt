package fi.selbenix.booklibraryui.adapters

import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding

/** A row of the category list. */
public class CategoryListItemViewHolder(public val binding: BooklibraryuiCategoryListItemBinding) :
    RecyclerView.ViewHolder(binding.root)
