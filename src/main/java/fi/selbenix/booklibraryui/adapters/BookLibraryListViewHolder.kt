package fi.selbenix.booklibraryui.adapters

import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.binding.adapters.BookListItemBindingOverrideAdapter

/** A cover cell of a book list. */
public class BookLibraryListViewHolder(public val binding: BookListItemBindingOverrideAdapter) :
    RecyclerView.ViewHolder(binding.root)
