/*
 * Draws a centered top app bar on a black background with the model's edition title in white and
 * an optional white menu icon that passes taps to the caller's callback.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import fi.selbenix.editions.reader.editions.EditionsReaderModel

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ToolBar(
    modifier: Modifier = Modifier,
    model: EditionsReaderModel,
    showMenuButton: Boolean,
    onMenuClick: () -> Unit = {}
) {
    // One tint is shared by the title and the icon so both stay readable on the black container
    // set below.
    val tintColor = Color.White
    CenterAlignedTopAppBar(
        modifier = modifier,
        title = { Text(text = model.edition.title, color = tintColor) },
        navigationIcon = {
            if (showMenuButton) {
                // When showMenuButton is false, the navigation slot stays empty, so no button
                // takes space or receives clicks.
                IconButton(onClick = onMenuClick) {
                    Icon(imageVector = Icons.Filled.Menu, tint = tintColor, contentDescription = null)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
    )
}
