package fi.selbenix.common.playservices

/** The Play services app set ID and its scope; empty when none could be had. */
data class AppSetInfo(val identifier: String?, val scope: Int) {
    companion object {
        @JvmStatic
        fun empty(): AppSetInfo = AppSetInfo(null, 0)
    }
}
