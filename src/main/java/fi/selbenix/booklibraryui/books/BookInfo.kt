package fi.selbenix.booklibraryui.books

/** What the renderer reads from a book of the old text format. */
class BookInfo(val title: String?)
