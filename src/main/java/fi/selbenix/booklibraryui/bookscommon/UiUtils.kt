/*
 * Sets up the reader's action bar and its table-of-contents drawer list from resource values.
 * configureActionBar sets the bar's elevation, attaches the caller's callbacks to the TOC and
 * theme buttons, shows or hides the title label by a boolean resource, and returns the three views
 * with the bar in a holder. configureTocView sizes the list as a left drawer.
 */
@file:JvmName("UiUtils")

package fi.selbenix.booklibraryui.bookscommon

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.books.ActionBarViewHolder
import fi.selbenix.common.Helpers

fun configureActionBar(
    actionBar: View,
    layout: View,
    tocButtonAction: (View) -> Unit,
    themeButtonAction: (View) -> Unit
): ActionBarViewHolder {
  val resources = actionBar.context.resources
  val elevation = resources.getDimension(R.dimen.books_action_bar_elevation)
  ViewCompat.setElevation(actionBar, elevation)

  // The !! makes a layout without these ids fail here with an exception rather than later.
  val tocButton = layout.findViewById<ImageButton>(R.id.tocButton)!!
  tocButton.setOnClickListener { v -> tocButtonAction(v); }

  val bookTitleLabel = layout.findViewById<TextView>(R.id.bookTitleLabel)!!
  if (resources.getBoolean(R.bool.showTitleInActionBar)) {
    bookTitleLabel.visibility = View.VISIBLE
  } else {
    // INVISIBLE, unlike GONE, keeps the label's space, so the buttons around it do not shift.
    bookTitleLabel.visibility = View.INVISIBLE
  }

  val themeButton = layout.findViewById<TextView>(R.id.themeButton)!!
  themeButton.setOnClickListener { v -> themeButtonAction(v) }

  return ActionBarViewHolder(actionBar, tocButton, bookTitleLabel, themeButton)
}

fun configureTocView(tocView: ListView) {
  val context: Context = tocView.context
  val resources = context.resources
  tocView.dividerHeight = 0

  // Full width when the resource asks for it; otherwise 384 dp turned into pixels through Helpers
  // for this context.
  val tocWidth: Int = if (resources.getBoolean(R.bool.fullWidthTocView)) {
    ViewGroup.LayoutParams.MATCH_PARENT
  } else {
    Helpers.convertDpToPixels(context, 384.0f).toInt()
  }

  val params = DrawerLayout.LayoutParams(tocWidth, ViewGroup.LayoutParams.MATCH_PARENT)
  // LEFT gravity is what lets DrawerLayout treat the list as its left-edge drawer.
  params.gravity = Gravity.LEFT
  tocView.layoutParams = params
}
