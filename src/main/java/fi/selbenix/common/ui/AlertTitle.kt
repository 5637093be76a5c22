package fi.selbenix.common.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import fi.selbenix.common.R

/** A bold title for alert dialogs that shows long titles in full instead of cutting them. */
fun titleViewForAlert(context: Context, title: String): View {
    val padding = context.resources.getDimensionPixelSize(R.dimen.richie_alert_padding)
    return TextView(context).apply {
        text = title
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.richie_alert_font_size))
        setPadding(padding, padding, padding, 0)
    }
}
