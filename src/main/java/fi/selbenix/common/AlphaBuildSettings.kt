package fi.selbenix.common

/** Whether this is an alpha (test) build; debug mode can switch it on at run time. */
object AlphaBuildSettings {
    @JvmStatic
    var alphaBuild: Boolean = false

    @get:JvmName("isAlphaBuildValue")
    val isAlphaBuild: Boolean
        get() = alphaBuild

    @JvmStatic
    fun isAlphaBuild(): Boolean = alphaBuild
}
