/*
 * Shows an HTML file from the app's asset pack inside an MRAID web view wrapper, either as a modal
 * consent screen or as a closeable overlay. newInstance stores the file name and the closeable
 * flag in the arguments bundle, onCreate reads them back, and onCreateView builds the web view,
 * connects the consent listener to close(), routes requests through the shared URL interceptor,
 * sends link clicks to an external opener and keeps the padding in step with the window insets.
 * Each bail-out path only raises the closeAfterViewCreated flag, and onResume later posts close(),
 * so the fragment is never removed while it is still being created.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.LocaleContext

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PrivacyPolicyFragment : Fragment() {
    /**
     * Looked up on every access, so close() uses whichever coordinator the Provider holds at that
     * moment; a null coordinator makes close() do nothing.
     */
    private val navigationCoordinator get() = Provider.navigationCoordinator.value
    /**
     * Null when Provider.async is null; onCreateView casts it to PrivacyPolicyConsent, so any
     * other implementation reaches the listener as null.
     */
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface? get() = Provider.async?.privacyPolicyConsent

    private val insetsViewModel: InsetsViewModel by activityViewModels()

    private fun close() {
        navigationCoordinator?.closeFragment(this)
    }

    /**
     * Only raises a flag; the real close happens in onResume, so onCreate and onCreateView can
     * return early without tearing the fragment down mid-creation.
     */
    private fun closeAfterViewCreated() {
        closeAfterViewCreated = true
    }

    private var filename: String? = null
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private var mraidConsentListener: MraidConsentListener? = null
    /**
     * True shows the toolbar close button; false hides the toolbar and makes both backgrounds
     * transparent.
     */
    private var closeable: Boolean = false
    private var closeAfterViewCreated: Boolean = false

    private val localeContext: LocaleContext = Provider.static.localeContext
    private val nativeRequestQueue: IUrlDownloadQueue = Provider.static.nativeRequestQueue
    private val assetPackHtmlProvider: AssetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory

    companion object {
        private const val POLICY_FILE_NAME_KEY = "POLICY_FILE_NAME_KEY"
        private const val CLOSEABLE_KEY = "CLOSEABLE_KEY"
        /**
         * State goes into the arguments bundle rather than constructor parameters because the
         * bundle is restored when the system recreates the fragment.
         */
        fun newInstance(fileName: String, closeable: Boolean): PrivacyPolicyFragment {
            val fragment = PrivacyPolicyFragment()
            fragment.arguments = Bundle()
            fragment.arguments?.putString(POLICY_FILE_NAME_KEY, fileName)
            fragment.arguments?.putBoolean(CLOSEABLE_KEY, closeable)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a file name the fragment is flagged to close and onCreate returns before
        // closeable is read, so closeable stays false.
        filename = arguments?.getString(POLICY_FILE_NAME_KEY).also {
            if (it == null) {
                closeAfterViewCreated()
                return
            }
        }
        // Bundle.getBoolean returns false when the key is absent.
        closeable = arguments?.getBoolean(CLOSEABLE_KEY) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        @Suppress("NAME_SHADOWING")
        val view: LinearLayout = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, container, false) as? LinearLayout ?: run {
            closeAfterViewCreated()
            return null
        }

        // The name is kept only if the asset pack provider can resolve the file; otherwise the
        // inflated layout is returned without a web view and the fragment closes on resume.
        val filename = filename ?.takeIf { assetPackHtmlProvider.file(AssetPackHtmlFile.File(it)) != null } ?: run {
            closeAfterViewCreated()
            return view
        }
        val globalKeyValueStore = context?.let { EditionsReader.getGlobalKeyValueStore(it) }
        val mraidWebViewWrapper = MraidWebViewWrapper(
            requireContext(),
            globalKeyValueStore!!,
            nativeRequestQueue,
        )
        val webView = mraidWebViewWrapper.webView
        webView.layoutParams = LinearLayout.LayoutParams(
            /* width = */ ViewGroup.LayoutParams.MATCH_PARENT,
            /* height = */ ViewGroup.LayoutParams.MATCH_PARENT,
        )
        view.addView(webView)
        this.mraidWebViewWrapper = mraidWebViewWrapper

        val privacyPolicy = privacyPolicyConsent

        // Calculate privacy consent URL
        val url = newsArticleHttpUrlFactory.appAsset(filename)

        // Lets the loaded page use the browser's local and session storage.
        webView.settings.domStorageEnabled = true

        // The listener gets the consent object and a callback that closes this fragment, and it is
        // handed to the wrapper as its listener.
        mraidConsentListener = MraidConsentListener(privacyPolicy as? PrivacyPolicyConsent) { close() }
        mraidWebViewWrapper.setListener(mraidConsentListener)

        webView.webViewClient = object : WebViewClient() {
            // Every request the page makes goes through the shared URL interceptor; a null result
            // lets the WebView load the resource itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                return Provider.static.urlInterceptor.interceptRequest(request)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return run {
                    val context = this@PrivacyPolicyFragment.context
                    context ?: return@run true
                    CommonIntentLauncher.openUrl(url, context)
                    true
                }
            }
        }

        // The layout must contain both IDs, otherwise the !! throws.
        val closeButton: Button = view.findViewById<Button>(R.id.m_closeable_webview_close_button)!!
        val toolbar: Toolbar = view.findViewById<Toolbar>(R.id.m_closeable_webview_toolbar)!!

        if (closeable) {
            closeButton.visibility = View.VISIBLE
            closeButton.text = localeContext.getString(R.string.ui_close_button)
            closeButton.setOnClickListener { close() }
        } else {
            // In modal mode there is no toolbar, and the transparent backgrounds let whatever lies
            // beneath show around the page.
            toolbar.visibility = View.GONE
            view.setBackgroundColor(Color.TRANSPARENT)
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
        webView.loadUrl(url)

        // Collected in the view lifecycle scope, so it stops when the view is destroyed; the top
        // inset becomes the top padding and the bottom inset the bottom padding, while the side
        // padding is kept.
        insetsViewModel.insets.onEach { insets ->
            view.setPadding(view.paddingLeft, insets.top, view.paddingRight, view.paddingBottom)
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.bottom)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Checked on every resume. Posting with a zero delay runs close() after the current message,
     * that is, once resume has finished; for example, a missing file name sets the flag in
     * onCreate and the fragment closes right after its first resume.
     */
    override fun onResume() {
        super.onResume()
        if (closeAfterViewCreated) {
            AndroidVersionUtils.currentLooperHandler().postDelayed(0L) {
                close()
            }
        }
    }
}
