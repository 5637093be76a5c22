/*
 * Wraps reader content in a modal navigation drawer that lists an edition's articles, and reports
 * drawer open and close changes as analytics events. TableOfContentsDrawer skips the drawer when
 * the edition has no articles. Otherwise it attaches the state listener and puts TableOfContents
 * in the drawer slot. TableOfContents renders one TableOfContentsItem per article and turns a tap
 * into a page id via the model, and the drawer closes before the caller's click handler runs.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyArticle
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
public fun TableOfContentsDrawer(
    modifier: Modifier = Modifier,
    state: DrawerState = rememberDrawerState(DrawerValue.Closed),
    model: EditionsReaderModel,
    onArticleClick: (UUID) -> Unit,
    onEvent: (EditionsReaderEvent) -> Unit,
    content: @Composable (isTableOfContentsVisible: Boolean) -> Unit,
) {
    // With no articles there is nothing to list, so the content is shown without a drawer and told
    // the table of contents is not visible.
    if (model.edition.articles.isEmpty()) {
        content(false)
        return
    }

    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current

    ListenToDrawerStateEvents(state, configuration, onEvent)

    // Gestures are disabled, so swiping neither opens nor closes the drawer; it moves only when
    // code drives the shared DrawerState, such as the state passed in by the caller or the close
    // call below.
    ModalNavigationDrawer(
        modifier = modifier,
        drawerState = state,
        gesturesEnabled = false,
        drawerContent = {
            TableOfContents(model) {
                // DrawerState.close suspends, so it is launched in the remembered scope. launch
                // returns at once, so the close animation runs while onArticleClick handles the
                // selected id.
                scope.launch { state.close() }
                onArticleClick(it)
            }
        },
        content = { content(true) },
    )
}

// Reports the drawer opening and closing as analytics events.
@Composable
public fun ListenToDrawerStateEvents(
    drawerState: DrawerState,
    configuration: Configuration,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // Keyed on drawerState, so a new flow is built only when a different state object is passed
    // in. snapshotFlow re-reads isOpen whenever the snapshot changes and skips a value equal to
    // the previous one, so a steady state yields no repeated events.
    val trackDrawerStateWhenChanging = remember(drawerState) { snapshotFlow { drawerState.isOpen } }

    CollectChanges(trackDrawerStateWhenChanging) { isOpen ->
        val orientation = configuration.analyticsOrientation()
        // Each change maps to one event carrying the orientation read from the configuration at
        // that moment.
        if (isOpen) {
            onEvent(EditionsReaderEvent.DidOpenTOCList(orientation))
        } else {
            onEvent(EditionsReaderEvent.DidCloseTOCList(orientation))
        }
    }
}

@Composable
public fun TableOfContents(
    model: EditionsReaderModel,
    onArticleClick: (UUID) -> Unit,
) {
    // The sheet uses a rectangle shape and zero tonal elevation so the white list background below
    // is not tinted or rounded.
    ModalDrawerSheet(
        drawerShape = RectangleShape,
        drawerTonalElevation = 0.dp,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    color = Color.White,
                    shape = RectangleShape,
                ),
            contentPadding = PaddingValues(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Items are produced by index with no key, so each row is identified by its position
            // in the articles list.
            items(model.edition.articles.size) { index ->
                val article = model.edition.articles[index]
                TableOfContentsItem(article) {
                    // The row reports the model's page id for the article rather than any value
                    // stored on the article itself.
                    onArticleClick(model.pageIdForArticle(article))
                }
            }
        }
    }
}

@Composable
public fun TableOfContentsItem(article: LegacyArticle, onClick: () -> Unit = { }) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState()

    // Pressing inverts the colors: a pressed row shows white text on dark gray, an idle row shows
    // black text on white.
    val (textColor, backgroundColor) = when (isPressed.value) {
        true -> Color.White to Color.DarkGray
        else -> Color.Black to Color.White
    }

    // The indication is null, so no ripple is drawn; the color swap above is the only press
    // feedback.
    Box(
        modifier = Modifier
            .background(
                color = backgroundColor,
                shape = RectangleShape,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = 20.dp,
                vertical = 15.dp,
            ),
        ) {
            // Kicker, author and short description are each skipped when null or empty, so rows
            // without them collapse to the title line.
            if (!article.kicker.isNullOrEmpty()) {
                Text(
                    text = article.kicker,
                    color = textColor,
                    fontSize = 12.sp,
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // When a title exists, weight(1f) gives it the leftover row width and pushes the
                // page number to the end. With no title the row holds only the page number, which
                // is always drawn at 70% opacity.
                if (article.title != null) {
                    Text(
                        text = article.title,
                        modifier = Modifier
                            .weight(1f),
                        color = textColor,
                        fontSize = 19.sp,
                    )
                }
                Text(
                    text = article.pageNumber,
                    modifier = Modifier.alpha(0.7f),
                    color = textColor,
                    fontSize = 16.sp,
                )
            }
            if (!article.author.isNullOrEmpty()) {
                Text(
                    text = article.author,
                    color = textColor,
                    fontSize = 12.sp,
                )
            }
            if (!article.shortDescription.isNullOrEmpty()) {
                Text(
                    text = article.shortDescription,
                    modifier = Modifier.alpha(0.8f),
                    color = textColor,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Serif,
                )
            }
        }
    }
}

@Composable
@Preview
public fun TableOfContentsItemPreview() {
    // The preview uses the default no-op click and an empty pages list, so it renders only the row
    // layout.
    TableOfContentsItem(
        article = LegacyArticle(
            title = "Title",
            author = "Author",
            kicker = "Kicker",
            shortDescription = "Short description",
            pages = emptyList(),
            toshi = "1",
        )
    )
}
