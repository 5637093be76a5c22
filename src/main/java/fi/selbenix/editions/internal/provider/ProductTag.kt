/*
 * Parses a slash-separated tag into either a single name or an organization/product pair. The from
 * function splits on "/". One component gives Product, and more than one gives OrgProduct built
 * from the first and last components, so any middle parts are dropped.
 */
package fi.selbenix.editions.internal.provider

// Product tags are formatted as organization/product.

sealed class ProductTag {
    // Product only descriptor
    data class Product(val name: String): ProductTag()

    // organization/product descriptor
    data class OrgProduct(val org: String, val prod: String): ProductTag()

    /**
     * A Product answers with its single name for both organization and product.
     */
    val organization: String get() {
        return when (this) {
            is Product -> name
            is OrgProduct -> org
        }
    }

    val product: String get() {
        return when (this) {
            is Product -> name
            is OrgProduct -> prod
        }
    }

    companion object {
        /**
         * For example, "acme/app/v2" gives OrgProduct("acme", "v2"), and "acme" gives
         * Product("acme").
         */
        fun from(combined: String): ProductTag? {
            val components = combined.split("/")
            components.firstOrNull()?.let { organization ->
                if (components.size == 1) {
                    return Product(organization)
                }

                components.lastOrNull()?.let { productOrDate ->
                    return OrgProduct(organization, productOrDate)
                }
            }
            return null
        }
    }
}
