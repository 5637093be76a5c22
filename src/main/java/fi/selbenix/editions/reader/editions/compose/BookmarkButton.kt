/*
 * Draws a bookmark toggle for the spread's bookmarkable page, placed in the lower middle of the
 * given area. The current bookmark state is read once from the gateway into remembered Compose
 * state. The click handler calls the gateway's add or remove method, and the gateway callback
 * writes the new state back, which recolors the icon. Nothing is drawn when the spread has no
 * bookmarkable page.
 */
package fi.selbenix.editions.reader.editions.compose

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition

@Composable
fun BookmarkButton(
    spread: EditionsSpreadModel,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Returning early here emits no UI, so a spread without a bookmarkable page shows no button.
    val page = spread.pageForBookmark ?: return

    // The gateway gets the page number plus one, so a page whose pageNumber is 4 is stored and
    // queried as 5.
    val pageNumber = page.pageNumber + 1
    // The gateway is queried synchronously once per combination of gateway, page number and
    // edition id, so switching pages runs the query again instead of carrying over the previous
    // page's state.
    val isBookmarked = remember(bookmarksGateway, pageNumber, edition.id) { mutableStateOf(bookmarksGateway.isPageBookmarked(pageNumber, edition.id)) }

    // Toggles the bookmark of the current page depending on its state at click time
    val toggleBookmark: () -> Unit = remember(bookmarksGateway, pageNumber, edition, context) {
        {
            // The gateway answers on its network thread, so the toasts go to the main thread.
            // The branch depends on the state at click time. The state flips only after the
            // gateway reports success, so a failed call leaves the icon unchanged.
            if (isBookmarked.value) {
                bookmarksGateway.removeBookmark(pageNumber, edition.id) {
                    if (!it) {
                        ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, context.getString(R.string.ui_error_removing_bookmark), Toast.LENGTH_LONG).show() }
                    } else {
                        isBookmarked.value = false
                    }
                }
            } else {
                bookmarksGateway.addBookmark(pageNumber, edition.title, edition.id,
                    BookmarksGateway.BookmarksGatewayCallback {
                        if (!it) {
                            ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, context.getString(R.string.ui_error_adding_bookmark), Toast.LENGTH_LONG).show() }
                        } else {
                            isBookmarked.value = true
                        }
                    })
            }
        }
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // BiasAlignment runs from -1 (top) to 1 (bottom), so 0.66 puts the button's centre about
        // 83% of the way down, centred horizontally.
        Box(Modifier.align(BiasAlignment(0f, 0.66f))) {
            Box(Modifier.align(BiasAlignment(0f, 0f)).wrapContentSize()) {
                // At 600dp of screen width or more the button uses a 9dp corner and the 36dp icon,
                // and below that a 6dp corner and the 24dp icon. The background is black at alpha
                // 0xaa, about two thirds opaque.
                IconButton(modifier = Modifier
                    .background(
                        color = Color(0xaa000000),
                        shape = RoundedCornerShape(
                            if (LocalConfiguration.current.screenWidthDp >= 600) 9.dp else 6.dp
                        )
                    )
                    .wrapContentSize(),
                    onClick = toggleBookmark,
                    content = {
                        Icon(
                            painter = painterResource(
                                if (LocalConfiguration.current.screenWidthDp >= 600) R.drawable.ic_bookmark_border_white_36dp else R.drawable.ic_bookmark_border_white_24dp
                            ),
                            contentDescription = "Bookmark",
                            tint = if (isBookmarked.value) Color(0xFF00AAEB) else Color.White
                        )
                    })
            }
        }
    }
}
