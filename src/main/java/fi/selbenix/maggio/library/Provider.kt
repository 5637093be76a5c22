package fi.selbenix.maggio.library

import android.content.Context
import androidx.core.view.WindowInsetsCompat
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.promise.nonNullSingle
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.PicassoProvider
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import org.chromium.net.CronetEngine

/*
 * Holds the shared dependencies of the application, grouped into static, async and
 * Activity-lifecycle bound ones.
 */
object Provider {
    val adManager: ProviderSingleWrapper<AdManager> = ProviderSingleWrapper()
    val editionsStandalone = ProviderSingleOptionalWrapper<EditionsStandalone>()
    val bookLibraryController = ProviderSingleOptionalWrapper<BookLibraryController>()


    /**
     * Must be assigned before first read; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var static: StaticProvider

    val sharedCronetEngine = ProviderSingleWrapper<CronetEngine>()
    val picasso = ProviderSingleWrapper<PicassoProvider>()
/*
 * Async provider and helpers for retrieving non-synchronous dependencies.
 *
 * Note that the asyncWrapper may be present while the contained `AsyncProvider`-instance
 * is not (an `Optional` holding null).
 */

    var async: AsyncProvider? = null
        set(value) {
            // The field is set before notifying so that subscribers reading async see the new
            // instance.
            field = value
            // Setting null is also published, as an Optional holding null, so observers can tell a
            // cleared provider from one never set.
            asyncWrapper.update(Optional(value))
        }

    val asyncWrapper = ProviderCurrentValueWrapper<Optional<AsyncProvider>>()
    fun <T : Any> asyncSingle(block: AsyncProvider.() -> T?): Single<T> {
        // The block runs only once nonNullSingle yields a value, so callers may use this before
        // async is assigned. A service that the app instance lacks fails the Single.
        return asyncWrapper
            .nonNullSingle()
            .map { checkNotNull(block(it!!)) }
    }

    /**
     * Calls a function with a non-null AsyncProvider and wraps its result in an [Optional].
     */
    fun <T : Any> asyncOptionalSingle(block: AsyncProvider.() -> T?): Single<Optional<T>> {
        // Same as asyncSingle, but wrapping the result lets the block return null without breaking
        // the Single.
        return asyncWrapper
            .nonNullSingle()
            .map { async ->
                Optional(block(async!!))
            }
    }

    /*
     * Activity lifecycle dependencies. These dependencies are tied to the lifecycle of the current
     * Activity.
     */
    val activityScope = ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope>()

    val newsArticleOpenerFactory =
        ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory>()

    val universalLinkOpener =
        ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener>()

    val fragmentPresenter =
        ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter>()

    val purchaseFlowViewPresenterFactory =
        ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory>()
    /**
     * Unlike its neighbours, newsCache is held as a single optional value rather than an Activity
     * lifecycle one.
     */
    val newsCache = ProviderSingleOptionalWrapper<NewsCache>()

    val libraryViewController =
        ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController>()

    val navigationCoordinator =
            ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator>()

    val uiContext = ProviderActivityLifecycleCurrentValueWrapper<Context>()

    val iapRestorer = ProviderActivityLifecycleCurrentValueWrapper<IapRestorer>()

    val windowInsets = ProviderActivityLifecycleCurrentValueWrapper<WindowInsetsCompat>()

}
