/*
 * Holds a list of native page configs, with an empty-list factory.
 */
package fi.selbenix.ads

data class NativePageConfigs(
    val configs: List<NativePageConfig>
) {

    companion object {
        fun empty(): NativePageConfigs = NativePageConfigs(configs = emptyList())
    }

}
