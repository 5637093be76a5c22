/*
 * Shows one news section below the app's top bar. newInstance stores the section URL and
 * navigation source in the fragment arguments, and onCreateView reads them back. It then builds
 * the top bar and miniplayer, looks up the news client configuration for the URL and places a
 * News3000Fragment in the content container. The top bar's subscription goes into disposeBag,
 * which is cleared with each view and disposed with the fragment. A missing value at any step
 * returns the view as built so far.
 */
package fi.selbenix.maggio.library.news

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.titleModeFromNavigationSource
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import io.reactivex.disposables.CompositeDisposable

/**
 * A `Fragment` used for showing news sections.
 */
public class NewsSectionFragment : Fragment() {
    public companion object {
        const val URL_KEY = "url"
        const val NAVIGATION_SOURCE_KEY = "NAVIGATION_SOURCE_KEY"

        /**
         * Creates a new News Section Fragment.
         *
         * @param sectionUrl the section URL.
         *
         * @param navigationSource instance of [NavigationSource] representing the navigation source
         *
         * @return Initialised Fragment instance.
         */
        fun newInstance(sectionUrl: String, navigationSource: NavigationSource): NewsSectionFragment {
            val arguments = Bundle()
            arguments.putString(URL_KEY, sectionUrl)
            arguments.putParcelable(NAVIGATION_SOURCE_KEY, navigationSource)
            val fragment = NewsSectionFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Assigned only in onCreateView after the argument is read, so it stays uninitialised when
     * that step returns early.
     */
    private lateinit var navigationSource: NavigationSource

    private val userProfile: UserProfile = Provider.static.userProfile
    private val disposeBag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.m_top_bar_view, container, false)
        view.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        val args = requireArguments()
        // Without a URL the view is returned with only its background set: no top bar and no
        // content.
        val url = args.getString(URL_KEY) ?: return view
        // API 33 and later use the typed getParcelable. Older versions read an untyped Parcelable
        // and cast it with as?, so a value of another type becomes null and the view is returned
        // without a top bar.
        navigationSource = (if (Build.VERSION.SDK_INT >= 33) {
            args.getParcelable(NAVIGATION_SOURCE_KEY, NavigationSource::class.java)
        } else {
            args.getParcelable<Parcelable>(NAVIGATION_SOURCE_KEY) as? NavigationSource
        }) ?: return view

        val appConfig = userProfile.appConfig
        val topBarConfig = appConfig?.topBarConfig
        val buttons = frontSectionButtons(topBarConfig)

        // The subscription returned by manageMiniplayer is tied to disposeBag so it ends with the
        // view.
        manageMiniplayer(
            setupTopBarInView(
                view = view,
                config = topBarConfig,
                buttons = buttons,
                titleMode = titleModeFromNavigationSource(navigationSource, topBarConfig?.titleConfig),
                backAction = {
                    Provider.fragmentPresenter.last { presenter ->
                        presenter?.popFragment()
                    }
                },
            )
        ).disposeIn(disposeBag)

        val appConfigLocal = userProfile.appConfig
        val newsConfig = appConfigLocal?.newsConfig ?: return view
        // If there is no news config or no client configuration for this URL, the top bar stays
        // but the content container is left empty.
        val clientConfig = newsConfig.newsFeedClientConfiguration(url) ?: return view

        // The client configuration's URL is passed twice, once for each of two URL parameters.
        val fragment = News3000Fragment.newInstance(-1, clientConfig, clientConfig.url, clientConfig.url, true)
        childFragmentManager.beginTransaction().replace(R.id.m_content_container, fragment, null).commit()

        return view
    }

    /**
     * After dispose the bag cannot be reused, so this runs only when the fragment itself ends.
     */
    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * clear ends this view's subscriptions but keeps the bag usable, so a recreated view can add
     * new ones.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }
}
