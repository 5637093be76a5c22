/*
 * Compose screen that shows a scrollable, selectable block of text from its launching Intent, with
 * a back button pinned top-right that finishes the activity. Callers build the Intent with the
 * companion factory, which stores a TextContent under the same extra key that onCreate reads back.
 * A missing or wrong-typed extra closes the activity at once. A resource id is resolved through
 * Helpers.loadRawStringResource, while a raw string is shown unchanged.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.util.LocaleContext

class TextDisplayActivity : OrientationControlActivity() {
    protected val localeContext: LocaleContext = Provider.static.localeContext

    companion object {
        fun createIntent(context: Context, text: TextContent): Intent {
            return Intent(context, TextDisplayActivity::class.java).apply { putExtra("textcontent", text) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        startLaunchActivityIfNeeded(this, savedInstanceState)
        super.onCreate(savedInstanceState)

        hideActionBar()

        // API 33 added the typed getParcelableExtra; older versions use the deprecated untyped
        // call with a safe cast, so an extra of another type becomes null.
        val textContent = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("textcontent", TextContent::class.java)
        } else {
            @Suppress("Deprecation")
            intent.getParcelableExtra<android.os.Parcelable>("textcontent") as? TextContent
        }

        // Closing here means setContent is never reached without text.
        if (textContent == null) {
            finish()
            return
        }

        setContent {
            // The when needs no else branch because TextContent is sealed; a null from the
            // resource loader becomes an empty string through orEmpty below.
            val text = when (textContent) {
                is TextContent.StringResource -> Helpers.loadRawStringResource(this@TextDisplayActivity, textContent.id)
                is TextContent.RawString -> textContent.text
            }
            TextDisplayContent(text = text.orEmpty())
        }
    }

    @Composable
    private fun TextDisplayContent(text: String) {
        // Remembered so the scroll position is kept across recompositions.
        val scrollState = rememberScrollState()

        Scaffold { innerPadding ->
            Box(
                modifier = Modifier.fillMaxSize().padding(start = 8.dp, end = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                SelectionContainer {
                    Column(modifier = Modifier.verticalScroll(scrollState).fillMaxWidth()) {
                        // The text starts 56dp below the scaffold's top inset while the button
                        // sits only 8dp below it, so the first line begins lower than the button's
                        // top edge.
                        Text(
                            text = text,
                            modifier = Modifier.fillMaxWidth()
                                .padding(top = innerPadding.calculateTopPadding() + 56.dp),
                        )
                    }
                }

                // The click lambda is remembered with the activity as key, so recomposition reuses
                // one instance.
                Button(
                    onClick = remember(this@TextDisplayActivity) { { finish() } },
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(top = innerPadding.calculateTopPadding() + 8.dp),
                ) {
                    Image(
                        painter = painterResource(R.drawable.magg_back_button),
                        contentDescription = null,
                    )
                }
            }
        }
    }
}
