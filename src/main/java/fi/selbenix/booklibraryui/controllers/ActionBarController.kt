/*
 * Fills a shared action bar container with a default, featured or playlist title layout, picked by
 * the view id passed to actionBar, and sets whether the top tab bar shows. Back clicks go out
 * through a PublishSubject exposed as onButtonClicked, so only subscribers present at click time
 * receive them. The context, tab bar and inflater are kept until onDestroyView clears them. After
 * that the title setters return early, so actionBar only recolors the container.
 */
package fi.selbenix.booklibraryui.controllers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarPlaylistBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleDefaultBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleFeaturedBinding
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.fragments.SearchFragment
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

/**
 * hideTopTabBar overrides every visibility request to GONE in setTopActionBarVisibility.
 */
internal class ActionBarController(
  context: Context,
  private var topTabBar: ViewGroup?,
  private var uiConfiguration: BookLibraryUiConfiguration?,
  private val hideTopTabBar: Boolean,
  private val bookLibraryController: BookLibraryController,
) : ActionBarProvider {

  /**
   * A getter rather than a stored value, so it can be declared above buttonClickSubject without
   * reading it before it is set.
   */
  override val onButtonClicked: Observable<ActionBarProvider.ButtonClick>
    get() = buttonClickSubject
  private val buttonClickSubject = PublishSubject.create<ActionBarProvider.ButtonClick>()

  /**
   * Nullable copies let onDestroyView drop these view-lifetime references while the controller
   * lives on.
   */
  private var context: Context? = context
  private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)

  override fun onDestroyView() {
    context = null
    topTabBar = null
    layoutInflater = null
  }

  /**
   * Tabs the controller holds get the featured layout. Other tabs get the default layout titled
   * from their identifierInfo string, and a tab without identifierInfo leaves the container
   * unchanged.
   */
  private fun setActionBar(actionBarContainerView: ViewGroup, tab: Tab) {
    if (bookLibraryController.hasTab(tab)) {
      setFeaturedTitleView(actionBarContainerView, tab)
      return
    }

    val identifierInfo = tab.identifierInfo ?: return
    setDefaultTitleView(actionBarContainerView, context?.getString(identifierInfo.titleId))
  }

  /**
   * Hiding uses INVISIBLE so the title keeps its place. A listener is only attached when the
   * button is made visible.
   */
  private fun setBackButtonVisibility(actionBarContainerView: ViewGroup, isVisible: Boolean) {
    val backButton = actionBarContainerView.findViewById<View>(R.id.backButton)
    backButton!!.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    if (isVisible) {
      backButton!!.setOnClickListener { buttonClickSubject.onNext(ActionBarProvider.ButtonClick.Back) }
    }
  }

  /**
   * The binding is inflated with attach set to true, so the new title view is added into the
   * custom action bar container. The back button is then looked up inside that container.
   */
  private fun setDefaultTitleView(actionBarContainerView: ViewGroup, title: String?) {
    val inflater = layoutInflater ?: return
    val customActionBarView = actionBarContainerView.findViewById<ViewGroup>(R.id.booklibraryui_custom_action_bar)
    val customActionBarBinding =
      BooklibraryuiActionBarTitleDefaultBinding.inflate(inflater, customActionBarView, true)
    (customActionBarBinding.booklibraryuiActionBarTitle.root as? TextView)?.text =
      title
    setBackButtonVisibility(customActionBarView!!, true)
    setTopActionBarVisibility(actionBarContainerView, View.GONE)
  }

  private fun setFeaturedTitleView(actionBarContainerView: ViewGroup, tab: Tab) {
    val inflater = layoutInflater ?: return
    val customActionBarView = actionBarContainerView.findViewById<ViewGroup>(R.id.booklibraryui_custom_action_bar)
    val customActionBarBinding =
      BooklibraryuiActionBarTitleFeaturedBinding.inflate(inflater, customActionBarView, true)
    // The top bar is shown only for the current tab. For other tabs its visibility is left
    // unchanged.
    if (bookLibraryController?.currentTab == tab) {
      setTopActionBarVisibility(actionBarContainerView, View.VISIBLE)
    }
    uiConfiguration?.topLevelTitle?.let {
      (customActionBarBinding.booklibraryuiActionBarTitle.root as? TextView)?.text =
        it
    }

    actionBarContainerView.findViewById<View>(R.id.booklibraryui_search_button)!!
      .setOnClickListener {
        // Each click builds a fresh search fragment, asks it to open the keyboard on resume and
        // opens it in the current tab.
        val searchFragment: Fragment? = Tab.SEARCH.fragment()
        (searchFragment as? SearchFragment)?.setShowKeyboardOnResume()
        bookLibraryController.openFragmentInCurrentTab(searchFragment as ActionBarUpdatingFragment)
      }
  }

  private fun setPlaylistActionBar(actionBarContainerView: ViewGroup, title: String?) {
    val inflater = layoutInflater ?: return
    val customActionBarView = actionBarContainerView.findViewById<ViewGroup>(R.id.booklibraryui_custom_action_bar)
    val customActionBarBinding =
      BooklibraryuiActionBarPlaylistBinding.inflate(inflater, customActionBarView, true)
    (customActionBarBinding.booklibraryActionBarTitle.root as? TextView)?.text =
      title
    setBackButtonVisibility(customActionBarView!!, true)
    setTopActionBarVisibility(actionBarContainerView, View.GONE)
  }

  private fun setTopActionBarVisibility(actionBarContainerView: ViewGroup, requestedVisibility: Int) {
    // For example, a VISIBLE request with hideTopTabBar true gives GONE for both the padding view
    // and the tab bar.
    val newVisibility = if (hideTopTabBar) View.GONE else requestedVisibility
    actionBarContainerView.findViewById<View>(R.id.booklibraryui_top_tab_bar_padding)!!.visibility =
      newVisibility
    topTabBar?.visibility = newVisibility
  }

  override fun actionBar(
    view: Int?,
    title: String,
    actionBarContainerView: ViewGroup,
    actionBarView: ViewGroup?,
  ): Single<ActionBarProvider.ExtraContents>? {
    // A null or non-positive id (say 0) and the add-to-playlist id both give the default title.
    // The playlist id gives the playlist bar, and any other id is read as a tab through
    // Tab.fromId.
    when {
      view == null || view <= 0 -> {
        setDefaultTitleView(actionBarContainerView, title)
      }

      view == R.id.booklibraryui_navigation_playlist -> {
        setPlaylistActionBar(actionBarContainerView, title)
      }

      view == R.id.booklibraryui_navigation_add_to_playlist -> {
        setDefaultTitleView(actionBarContainerView, title)
      }

      else -> {
        val tab = Tab.fromId(view)
        setActionBar(actionBarContainerView, tab)
      }
    }
    // The background color is reset after every branch. The method returns null, so callers
    // receive no ExtraContents.
    actionBarContainerView.setBackgroundColor(ColorProvider.defaultActionBarBackgroundColor)
    return null
  }
}
