package fi.selbenix.maggio.library.ui.view.styles

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import fi.selbenix.common.CommonIntentLauncher

/**
 * A link in a news list text. The list finds it by the tap's position and opens [url]; the text
 * keeps its own style (no link colour or underline).
 */
class CustomClickableSpan(val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        CommonIntentLauncher.openUrl(url, widget.context)
    }

    override fun updateDrawState(ds: TextPaint) = Unit
}
