package fi.selbenix.booklibraryui.extensions

/**
 * "#FF0000" gives 0xFF0000 − 0x1000000 = −65536, i.e. 0xFFFF0000.
 */
val String.hexToArgbInt
    get() = replace("#", "").toLong(radix = 16).run {
        when {
            this >= 0x1000000 -> this
            // No alpha given: make the color fully opaque
            else -> this - 0x1000000
        }
    }.toInt()
