// Stand-in for the Readium toolkit's EPUB navigator (not served by any registry): a plain view that shows the current resource's text instead of rendering it.
package org.readium.r2.navigator.epub

import android.graphics.PointF
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Try

/** Reading preferences; the stand-in applies the colours and the font size. */
class EpubPreferences(
    val backgroundColor: Color? = null,
    val columnCount: Int? = null,
    val fontFamily: String? = null,
    val fontSize: Double? = null,
    val fontWeight: Double? = null,
    val hyphens: Boolean? = null,
    val imageFilter: String? = null,
    val language: String? = null,
    val letterSpacing: Double? = null,
    val ligatures: Boolean? = null,
    val lineHeight: Double? = null,
    val pageMargins: Double? = null,
    val paragraphIndent: Double? = null,
    val paragraphSpacing: Double? = null,
    val publisherStyles: Boolean? = null,
    val readingProgression: String? = null,
    val scroll: Boolean? = null,
    val spread: String? = null,
    val textAlign: String? = null,
    val textColor: Color? = null,
)

/** Builds the navigator fragments of one publication. */
class EpubNavigatorFactory(private val publication: Publication) {
    fun createFragmentFactory(
        initialLocator: Locator?,
        listener: EpubNavigatorFragment.Listener?,
        paginationListener: EpubNavigatorFragment.PaginationListener?,
        configuration: EpubNavigatorFragment.Configuration,
    ): FragmentFactory = object : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            if (className == EpubNavigatorFragment::class.java.name) {
                EpubNavigatorFragment(publication, initialLocator, listener, paginationListener, configuration)
            } else {
                super.instantiate(classLoader, className)
            }
    }
}

/**
 * Shows one resource of the reading order at a time as plain text. [currentLocator] follows
 * [go]; a tap is handed to the input listeners.
 */
class EpubNavigatorFragment internal constructor(
    private val publication: Publication,
    initialLocator: Locator?,
    private val listener: Listener?,
    private val paginationListener: PaginationListener?,
    private val configuration: Configuration,
) : Fragment() {
    interface Listener {
        fun onExternalLinkActivated(url: AbsoluteUrl) = Unit
    }

    interface PaginationListener {
        fun onPageChanged(pageIndex: Int, totalPages: Int, locator: Locator) = Unit
    }

    class Configuration {
        var useReadiumCssFontSize: Boolean = true
    }

    private val inputListeners = mutableListOf<InputListener>()
    private val locatorFlow = MutableStateFlow(
        initialLocator ?: publication.readingOrder.firstOrNull()?.let { publication.locatorFromLink(it) }
            ?: throw IllegalStateException("The publication has no reading order"),
    )
    val currentLocator: StateFlow<Locator> = locatorFlow

    private var textView: TextView? = null
    private var preferences: EpubPreferences? = null

    /**
     * The real navigator renders each resource in web views styled with Readium CSS; this stub
     * instead flattens the resource's HTML into plain text in a TextView inside a ScrollView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(inflater.context)
        text.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val tap = TapEvent(PointF(event.x, event.y))
                inputListeners.any { it.onTap(tap) }
                view.performClick()
            }
            true
        }
        textView = text
        applyPreferences()
        showCurrentResource()
        return ScrollView(inflater.context).apply { addView(text) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        textView = null
    }

    fun addInputListener(listener: InputListener) {
        inputListeners.add(listener)
    }

    fun submitPreferences(preferences: EpubPreferences) {
        this.preferences = preferences
        applyPreferences()
    }

    /** Moves to [locator]; false when it points at no resource of the reading order. */
    fun go(locator: Locator, animated: Boolean = false): Boolean {
        // The animated argument is ignored here, and the locator's position within the resource
        // has no effect, because the whole resource is shown from its top; the real navigator
        // moves to that position.
        val index = publication.readingOrder.indexOfFirst { it.href.isEquivalent(locator.href) }
        if (index < 0) return false
        val progression = locator.locations.progression ?: 0.0
        val total = (index + progression) / publication.readingOrder.size
        val moved = locator.copy(locations = locator.locations.copy(totalProgression = total))
        locatorFlow.value = moved
        showCurrentResource()
        paginationListener?.onPageChanged(index, publication.readingOrder.size, moved)
        return true
    }

    private fun applyPreferences() {
        val text = textView ?: return
        val preferences = preferences ?: return
        preferences.backgroundColor?.let { text.setBackgroundColor(it.int) }
        preferences.textColor?.let { text.setTextColor(it.int) }
        // This stub applies font size as a scale of a fixed 16sp base and ignores every preference
        // except the two colours, whereas the real navigator applies all preferences through
        // Readium CSS.
        preferences.fontSize?.let { text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (16 * it).toFloat()) }
    }

    private fun showCurrentResource() {
        val text = textView ?: return
        val link = publication.manifest.linkWithHref(locatorFlow.value.href) ?: return
        val resource = publication.get(link) ?: return
        lifecycleScope.launch {
            when (val content = resource.read()) {
                is Try.Success -> text.text = Html.fromHtml(content.value.decodeToString(), Html.FROM_HTML_MODE_COMPACT)
                is Try.Failure -> text.text = content.value.toString()
            }
        }
    }
}
