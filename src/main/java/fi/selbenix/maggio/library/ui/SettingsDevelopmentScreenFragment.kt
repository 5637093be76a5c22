/*
 * Shows a Compose screen of developer settings items taken from the user profile's app config,
 * backed by one JavaScript engine per fragment instance. Button items run their script when
 * tapped. Text items run their script during composition and show its result next to their label.
 * onCreate installs script extras into the engine before onCreateView builds the ComposeView, so
 * those extras already exist when item scripts first run. An activity-scoped insets view model
 * pads the layout, and a top-end button pops the back stack.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig
import fi.selbenix.maggio.library.news.JavaScriptExtras
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.UIUtils

class SettingsDevelopmentScreenFragment : Fragment() {
    /**
     * All items share this engine, so globals set by one script, such as scriptOutput, stay
     * visible to later evaluations.
     */
    private val jsEngine = JavaScriptEngine()
    internal val localeContext = Provider.static.localeContext

    private val insetsViewModel: InsetsViewModel by activityViewModels()

    @Composable
    private fun ViewContent() {

        // collectAsState recomposes the screen when the insets change. The insets are in pixels,
        // are converted with pxToDp and are added to the 16 dp margin.
        val insets = insetsViewModel.insets.collectAsState().value
        MaterialTheme {
            // frame: boxed stack of multiple layouts
            Box(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxSize()
                    .padding(
                        start = 16.dp,
                        top = UIUtils.pxToDp(insets.top) + 16.dp,
                        end = 16.dp,
                        bottom = UIUtils.pxToDp(insets.bottom) + 16.dp
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                Column (modifier = Modifier.padding(top = 16.dp)) {
                    Text(
                        text = localeContext.getString(R.string.ui_development_tools),
                        style = MaterialTheme.typography.headlineLarge
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    LazyColumn {
                        // A null config or a config without items gives an empty list, so nothing
                        // is rendered. The config getter is read again on each recomposition.
                        val configItems = config?.items ?: listOf()
                        items(configItems.size) { index ->
                            ConfigListItem(configItems[index])
                        }
                    }
                }

                // It is placed after the Column inside the Box, so it draws over the header at the
                // top-end corner.
                Button(
                    onClick = {
                        fi.selbenix.common.utils.CompatUtils.getCompatFragmentManager(this@SettingsDevelopmentScreenFragment)?.popBackStack()
                    },
                    modifier = Modifier.align(Alignment.TopEnd), // 오른쪽 상단에 배치
                    colors = ButtonColors(
                        containerColor = Color.Blue, // 버튼 배경색
                        contentColor = Color.White, // 버튼 텍스트 색상
                        disabledContainerColor = Color.Gray, // 비활성화 상태일 때 컨테이너 색상
                        disabledContentColor = Color.White // 비활성화 상태일 때 텍스트 색상
                    )
                ) {
                    ButtonContent(this@SettingsDevelopmentScreenFragment) // 텍스트 콘텐츠
                }
            }
        }
    }

    @Composable
    internal fun ConfigListItem(item: SettingsDevelopmentScreenConfig.Item) {
        var modifier: Modifier = Modifier
        // Only Button items get a click handler, so Text items cannot be tapped.
        if (item is SettingsDevelopmentScreenConfig.Item.Button) {
            modifier = modifier.clickable(
                onClick = {

                    try {
                        jsEngine.evaluate(item.script)
                    } catch ( throwable: Throwable) {
                        fi.selbenix.common.Log.warn(throwable)
                    }
                }
            )
        }

        androidx.compose.material3.ListItem(
            headlineContent = { Text(text = if (item is SettingsDevelopmentScreenConfig.Item.Text) { item.text + ": " + textFromScript(item.script) } else { item.text }, color = if (item is SettingsDevelopmentScreenConfig.Item.Button) Color.Blue else Color.Black, style = MaterialTheme.typography.titleMedium) },
            modifier = modifier
        )
    }

    /**
     * The script must assign its result to the global scriptOutput; a second evaluation reads that
     * value back. A value that is not a String becomes null through as?.
     */
    internal fun textFromScript(string: String): String? {
        return try {
            jsEngine.evaluate(string)
            return jsEngine.evaluate("scriptOutput") as? String
        } catch (ex: Exception) {
            fi.selbenix.common.Log.error(ex)
            null
        }
    }

    internal val config: SettingsDevelopmentScreenConfig?
        get() = Provider.static.userProfile.appConfig?.settingsDevelopmentScreenConfig

    private fun getSharedStateStorage(): fi.selbenix.common.sharedstate.SharedStateStorage? {
        return Provider.async?.sharedStateStorage
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extras are installed only when the async provider and its shared state storage exist.
        // Otherwise scripts run without them.
        getSharedStateStorage()?.let {
            JavaScriptExtras.installExtras(jsEngine, "SettingsDevelopmentScreenFragment", it)
        }
        if (Dependencies.INSTANCE.hasBlueConicAnalytics) {
            JavaScriptExtras.installBlueConic(jsEngine, requireActivity())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.fragment_settings_development_screen, container, false)

        // requireViewById throws if the inflated layout has no compose_view.
        val composeView = view.requireViewById<ComposeView>(R.id.compose_view)
        composeView.apply {

            // This disposes the composition with the view rather than with the fragment, so a view
            // recreated from the back stack composes fresh.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ViewContent()
            }
        }

        return view
    }
}
