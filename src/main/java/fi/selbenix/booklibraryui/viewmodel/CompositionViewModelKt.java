package fi.selbenix.booklibraryui.viewmodel;

import android.content.Context;

import fi.selbenix.booklibraryui.R;
import fi.selbenix.booklibraryui.extensions.StringExtensionsKt;
import fi.selbenix.booklibraryui.feed.CompositionMember;
import fi.selbenix.booklibraryui.feed.CompositionModel;
import fi.selbenix.booklibraryui.metadata.Metadata;
import fi.selbenix.common.Guid;
import fi.selbenix.common.extensions.StringKt;

import java.util.List;

public final class CompositionViewModelKt {
  static final boolean allowDarkMode(Context context) {
    return context.getResources().getBoolean(R.bool.booklibraryui_temp_allow_dark_mode_in_compositions);
  }

  static final CompositionViewModel.Item itemFromMember(CompositionModel compositionModel, CompositionMember member, List<? extends Metadata> books, boolean enabled) {
    Guid bookId = member.getBookId();
    // The book id wins. The playlist id is looked up only when the member has no book id.
    Metadata book = compositionModel.book(bookId == null ? member.getPlaylistId() : bookId);
    Guid podcastId = member.getPodcastId();
    String linkUrl = member.getLinkUrl();
    // Null is returned only when nothing can be shown: no resolved book, no books list, no podcast
    // and no link.
    if (book == null && books == null && podcastId == null && linkUrl == null) {
      return null;
    }
    String contents = member.getStyle() == CompositionMember.Style.HORIZONTAL ? member.getTitle() : member.getBookListName();
    // A non-blank member description overrides the book's, and a blank one falls back to the book.
    // Without a book, the member's description is used as is, even if blank.
    String description = book == null ? member.getDescription() : StringKt.ifNotNullOrBlank(member.getDescription()) == null ? book.getDescription() : StringKt.ifNotNullOrBlank(member.getDescription());
    String color = member.getColor();
    Integer num = null;
    // Blank or missing colours become null instead of being parsed.
    Integer hexToArgbInt = StringKt.ifNotNullOrBlank(color) == null ? null : Integer.valueOf(StringExtensionsKt.getHexToArgbInt(StringKt.ifNotNullOrBlank(member.getColor())));
    String textColor = member.getTextColor();
    Integer hexToArgbInt2 = StringKt.ifNotNullOrBlank(textColor) == null ? null : Integer.valueOf(StringExtensionsKt.getHexToArgbInt(StringKt.ifNotNullOrBlank(member.getTextColor())));
    String darkModeColor = member.getDarkModeColor();
    Integer hexToArgbInt3 = StringKt.ifNotNullOrBlank(darkModeColor) == null ? null : Integer.valueOf(StringExtensionsKt.getHexToArgbInt(StringKt.ifNotNullOrBlank(member.getDarkModeColor())));
    String darkModeTextColor = member.getDarkModeTextColor();
    if (StringKt.ifNotNullOrBlank(darkModeTextColor) != null) {
      num = Integer.valueOf(StringExtensionsKt.getHexToArgbInt(StringKt.ifNotNullOrBlank(member.getDarkModeTextColor())));
    }
    return new CompositionViewModel.Item(member.getTitle(), contents, description, member.getImageUrl(), hexToArgbInt, hexToArgbInt2, hexToArgbInt3, num, books, book, member.getStyle(), member.getLinkIcon(), null, Boolean.valueOf(enabled), null, podcastId, linkUrl, member.getLinkText(), 20480, null);
  }
}
