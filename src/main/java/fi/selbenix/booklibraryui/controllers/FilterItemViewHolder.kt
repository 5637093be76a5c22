package fi.selbenix.booklibraryui.controllers

import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBinding

/** A row of the media filter picker. */
public class FilterItemViewHolder(public val binding: BooklibraryuiMediaFilterPickerItemBinding) :
    RecyclerView.ViewHolder(binding.root)
