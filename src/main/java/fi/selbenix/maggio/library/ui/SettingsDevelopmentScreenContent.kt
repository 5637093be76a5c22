/*
 * Shows the close-button label as Compose text, reading the string through the Provider's locale
 * context rather than the fragment's resources.
 */
package fi.selbenix.maggio.library.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R

/**
 * The label of the development screen's close button.
 */
@Composable
fun ButtonContent(fragment: Fragment) {
    Text(text = Provider.static.localeContext.getString(R.string.ui_close_button))
}
