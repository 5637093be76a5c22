package fi.selbenix.booklibraryui.fragments

import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiAddToPlaylistItemBinding

/** A row of the add-to-playlist list. */
internal class AddToPlaylistViewHolder(val binding: BooklibraryuiAddToPlaylistItemBinding) :
    RecyclerView.ViewHolder(binding.root)
