/*
 * Parcelable choice between a string resource id and literal text, so either kind can be put into
 * an Intent extra.
 */
package fi.selbenix.maggio.library.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed interface TextContent : Parcelable {
    @Parcelize
    data class StringResource(val id: Int) : TextContent

    @Parcelize
    data class RawString(val text: String) : TextContent
}
