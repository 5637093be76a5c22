/*
 * Gson model for the server's device-registration reply, read from its "device_key" field.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

internal data class DeviceRegistrationResponse(
    @SerializedName("device_key")
    val deviceKey: String
)
