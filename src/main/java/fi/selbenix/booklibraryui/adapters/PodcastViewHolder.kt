/*
 * Holds the binding of one podcast row. Header wraps the cover header layout and Episode an
 * episode row, and the sealed parent lets a when over holders cover both.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding

/** A row of a podcast: the cover header or an episode. */
public sealed class PodcastViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    public class Header(public val binding: BooklibraryuiDetailCoverHeaderBinding) : PodcastViewHolder(binding.root)
    public class Episode(public val binding: BooklibraryuiDetailMusicItemBinding) : PodcastViewHolder(binding.root)
}
