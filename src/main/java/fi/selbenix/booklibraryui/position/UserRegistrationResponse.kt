/*
 * Gson reads the registration response's user key from the "user_key" JSON field.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

data class UserRegistrationResponse(
    @SerializedName("user_key")
    val userKey: String,
)
