/*
 * Turns one composition member into a view-model item, resolving its book through the composition
 * model, and reads from a boolean resource whether compositions allow dark mode.
 */
@file:JvmName("CompositionViewModelKt")

package fi.selbenix.booklibraryui.viewmodel

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.extensions.hexToArgbInt
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.extensions.ifNotNullOrBlank

internal fun allowDarkMode(context: Context): Boolean =
    context.resources.getBoolean(R.bool.booklibraryui_temp_allow_dark_mode_in_compositions)

internal fun itemFromMember(
    compositionModel: CompositionModel,
    member: CompositionMember,
    books: List<Metadata>?,
    enabled: Boolean,
): CompositionViewModel.Item? {
    val bookId = member.bookId
    // The playlist id is tried only when the book id is null, not when a book id finds no book.
    val book = (bookId ?: member.playlistId)?.let { compositionModel.book(it) }
    val podcastId = member.podcastId
    val linkUrl = member.linkUrl
    // A member with no book, no book list, no podcast and no link has nothing to show, so it
    // yields no item.
    if (book == null && books == null && podcastId == null && linkUrl == null) {
        return null
    }
    // Horizontal members label their list with the member title; other styles use bookListName.
    val contents = if (member.style == CompositionMember.Style.HORIZONTAL) member.title else member.bookListName
    // A blank member description falls back to the book's description; without a book the member's
    // own value is kept as it is.
    val description = if (book == null) member.description else member.description.ifNotNullOrBlank() ?: book.description
    return CompositionViewModel.Item(
        title = member.title,
        bookListTitle = contents,
        description = description,
        imageUrl = member.imageUrl,
        color = member.color.ifNotNullOrBlank()?.hexToArgbInt,
        textColor = member.textColor.ifNotNullOrBlank()?.hexToArgbInt,
        darkModeColor = member.darkModeColor.ifNotNullOrBlank()?.hexToArgbInt,
        darkModeTextColor = member.darkModeTextColor.ifNotNullOrBlank()?.hexToArgbInt,
        bookList = books,
        book = book,
        style = member.style,
        linkIcon = member.linkIcon,
        isPodcastItemEnabled = enabled,
        podcastId = podcastId,
        linkUrl = linkUrl,
        linkText = member.linkText,
    )
}
