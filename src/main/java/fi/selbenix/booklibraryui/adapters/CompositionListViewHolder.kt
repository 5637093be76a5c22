/*
 * Gives each row kind of a composition list its own holder class around a view binding, so adapter
 * code can match exhaustively on the sealed type and reach that row's typed views.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.binding.adapters.BookListItemBindingOverrideAdapter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCompositionListItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFeaturedLogoHeaderBinding

internal sealed class CompositionListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    class Item(val binding: BooklibraryuiCompositionListItemBinding) : CompositionListViewHolder(
        binding.root,
    )

    class Link(val binding: BooklibraryuiCategoryListItemBinding) : CompositionListViewHolder(
        binding.root,
    )

    class Header(val binding: BooklibraryuiFeaturedLogoHeaderBinding) : CompositionListViewHolder(
        binding.root,
    )

    /**
     * Unlike the other holders, InlineBook wraps a BookListItemBindingOverrideAdapter and needs
     * only its root view.
     */
    class InlineBook(val binding: BookListItemBindingOverrideAdapter) :
        CompositionListViewHolder(binding.root)
}
