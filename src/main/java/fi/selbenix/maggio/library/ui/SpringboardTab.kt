/*
 * Serializable value pairing an identifier with a tag array, whose equality and hash follow the
 * tags' contents and order rather than the array instance.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTab(val identifier: String, val productTags: Array<String>) : Serializable {
    // Arrays compare by content, not identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        // Both parts are mixed into the hash, so instances that equals treats as equal always hash
        // alike.
        return identifier.hashCode() * 31 + productTags.contentHashCode()
    }
}
