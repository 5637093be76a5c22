/*
 * Gson-bound manual news caching settings, where a missing enabled flag reads as false.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class NewsCacheConfig(
    @SerializedName("manual_enabled")
    private val manualEnabled: Boolean?,
    @SerializedName("manual_explanation")
    val manualCachingExplanation: String?
) {
    companion object {
        fun default(): NewsCacheConfig = NewsCacheConfig(
            manualEnabled = false,
            manualCachingExplanation = null
        )
    }

    val isManualCachingEnabled: Boolean
        get() = this.manualEnabled ?: false
}
