package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The colours of the audio miniplayer (app config "miniplayer").
 */
data class MiniplayerConfig(
    @SerializedName("tint_color")
    val tintColor: ColorGroup? = null,
    @SerializedName("background_color")
    val backgroundColor: ColorGroup? = null,
    @SerializedName("progress_color")
    val progressColor: ColorGroup? = null,
    @SerializedName("progress_bar_color")
    val progressBarColor: ColorGroup? = null,
)
