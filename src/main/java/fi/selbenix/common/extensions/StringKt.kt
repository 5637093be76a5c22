/*
 * String helpers for null-or-blank checks, URL query encoding, and prefixes and suffixes clamped
 * to the string length.
 */
@file:JvmName("StringKt")

package fi.selbenix.common.extensions

import android.net.Uri

fun String?.ifNotNullOrBlank(block: (String) -> Unit): String? {
    // For null or blank input, block is not run and null is returned; otherwise block runs and the
    // same string comes back.
    return if (isNullOrBlank()) null else this.also(block)
}

fun String?.ifNotNullOrBlank() = this.ifNotNullOrBlank {}

fun String?.encodeUrlQueryAllowed(): String? {
    val unreserved =
        "!\$&'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~"
    return Uri.encode(this, unreserved)
}

fun String.prefix(length: Int): String {
    return if (length <= this.length) {
        this.substring(0, length)
    } else {
        this
    }
}

fun String.suffix(length: Int): String {
    return if (length <= this.length) {
        // Example: "abcdef".suffix(2) takes substring(4, 6), which is "ef".
        this.substring(this.length - length, this.length)
    } else {
        this
    }
}
