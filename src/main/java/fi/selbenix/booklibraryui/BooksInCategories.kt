/*
 * Looks up category descriptions in a two-level map, first by group and then by category name.
 */
package fi.selbenix.booklibraryui

data class BooksInCategories(private val books: Map<String, Map<String, CategoryDescription>>) {

    companion object {
        fun empty(): BooksInCategories = BooksInCategories(emptyMap())
    }

    val groups: Collection<String> = this.books.keys

    fun categories(group: String?): List<CategoryDescription> {
        // An unknown or null group gives an empty list; the order follows the inner map's
        // iteration order.
        return this.books[group]?.values?.toList() ?: emptyList()
    }

    fun category(group: String?, categoryName: String): CategoryDescription? {
        return this.books[group]?.get(categoryName)
    }
}
