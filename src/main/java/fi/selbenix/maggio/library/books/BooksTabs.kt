package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.Tab
import java.util.Locale

/**
 * The books tab named in the app config ("featured", "library", "podcasts", "all_books", "search",
 * "music"); null for an unknown name.
 */
fun tabFromIdentifier(identifier: String): Tab? =
    Tab.entries.firstOrNull { it.name == identifier.uppercase(Locale.ROOT) }
