/*
 * Holds the binding of one playlist row. Header wraps the cover header layout and Track a track
 * row, and the sealed parent lets a when over holders cover both.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding

/** A row of a playlist: the cover header or a track. */
public sealed class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    public class Header(public val binding: BooklibraryuiDetailCoverHeaderBinding) : PlaylistViewHolder(binding.root)
    public class Track(public val binding: BooklibraryuiDetailMusicItemBinding) : PlaylistViewHolder(binding.root)
}
