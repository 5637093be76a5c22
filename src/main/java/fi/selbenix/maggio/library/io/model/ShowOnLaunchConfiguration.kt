package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * A page of the asset pack shown when the app starts (app config "show_on_launch"). A trigger
 * script decides whether it shows; without one it shows once.
 */
data class ShowOnLaunchConfiguration(
    @SerializedName("identifier")
    val identifier: String = "",
    @SerializedName("asset")
    val asset: String = "",
    @SerializedName("trigger_js")
    val triggerJs: String? = null,
    @SerializedName("persist_shown_flag")
    val shouldPersistShownFlagInPreferences: Boolean = true,
    @SerializedName("always_display")
    val alwaysDisplay: Boolean = false,
    @SerializedName("accept_legacy_flag")
    val acceptLegacyFlag: Boolean = false,
)
