/*
 * Serializable SdkConfig holding a nullable ads identifier under its own serial name.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdsConfig(
    @SerialName("richie_app_id")
    override val adsIdentifier: String?
) : SdkConfig
