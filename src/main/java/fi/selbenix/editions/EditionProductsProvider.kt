/*
 * Declares the asynchronous source of the catalog's product list.
 */
package fi.selbenix.editions

interface EditionProductsProvider {
    fun products(callback: (List<EditionsProduct>) -> Unit)
}
