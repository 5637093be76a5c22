/*
 * Implements BookListItemBindingOverrideAdapter with the bundled book list item layout. The layout
 * is inflated once per instance, and every getter returns a view from that single binding, so
 * repeated calls give the same views.
 */
package fi.selbenix.booklibraryui.binding.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookListItemBinding

/** The book list item of the bundled layout, inflated into [parent] without attaching it. */
class DefaultBookListItemBindingOverrideAdapter(layoutInflater: LayoutInflater, parent: ViewGroup) :
    BookListItemBindingOverrideAdapter {
    /**
     * Passing parent lets the root's layout parameters resolve against it.
     */
    private val binding = BooklibraryuiBookListItemBinding.inflate(layoutInflater, parent, false)
    /**
     * The included progress overlay is wrapped once, so getBooklibraryuiProgressOverlay returns
     * the same adapter object on every call. Its two views come from the nested overlay binding.
     */
    private val progressOverlay = object : ProgressOverlayBindingOverrideAdapter {
        override val root: View = binding.booklibraryuiProgressOverlay.root
        override val booklibraryuiProgressOverlayText: TextView = binding.booklibraryuiProgressOverlay.booklibraryuiProgressOverlayText
    }

    /**
     * These getters only forward to the generated binding fields and create nothing.
     */
    override fun getRoot(): View = binding.root
    override fun getBooklibraryuiBookListItemCoverPositioningContainer(): View = binding.booklibraryuiBookListItemCoverPositioningContainer
    override fun getBooklibraryuiBookListItemCoverSelectedOverlay(): View = binding.booklibraryuiBookListItemCoverSelectedOverlay
    override fun getBookListItemCover(): ImageView = binding.bookListItemCover
    override fun getBooklibraryuiProgressOverlay(): ProgressOverlayBindingOverrideAdapter = progressOverlay
    override fun getBookListReadButton(): ImageView = binding.bookListReadButton
    override fun getBookListReadDiskButton(): ImageView = binding.bookListReadDiskButton
    override fun getBookListListenButton(): ImageView = binding.bookListListenButton
    override fun getBookListListenDiskButton(): ImageView = binding.bookListListenDiskButton
    override fun getBookListItemTitle(): TextView = binding.bookListItemTitle
    override fun getBookListItemAuthor(): TextView = binding.bookListItemAuthor
    override fun getBooklibraryuiBookListItemRatingContainer(): View = binding.booklibraryuiBookListItemRatingContainer
    override fun getBooklibraryuiBookListItemRatingIcon(): ImageView = binding.booklibraryuiBookListItemRatingIcon
    override fun getBooklibraryuiBookListItemRatingLabel(): TextView = binding.booklibraryuiBookListItemRatingLabel
}
