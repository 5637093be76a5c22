/*
 * In-app update settings that Gson fills from snake_case keys, with both thresholds counted in
 * days.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class InAppUpdateConfig(
    @SerializedName("enabled")
    val isEnabled: Boolean,
    @SerializedName("flexible_update_threshold_days")
    val flexibleUpdateThreshold: Int,
    @SerializedName("immediate_update_threshold_days")
    val immediateUpdateThreshold: Int
)
