/*
 * Keeps one process-wide SdkFactory, created once by start, and hands out the ad, book library and
 * editions features in both a callback form and a suspend form. Every entry point reads the
 * factory set by start, so start must run first. Before that, callback forms log an error and pass
 * null, and suspend forms throw IllegalStateException through error. Callback forms launch on
 * Scopes.main with launchWithOuterScope, call the matching factory method, and turn any Throwable
 * into a logged warning and a null result, while suspend forms let factory exceptions reach the
 * caller.
 */
package fi.selbenix

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway

public object Richie {
    /**
     * The factory is built with a Context and kept in a singleton, which the StaticFieldLeak lint
     * check would otherwise flag; it stays null until start runs.
     */
    @SuppressLint("StaticFieldLeak")
    private var factory: SdkFactory? = null

    public fun start(
        richieAppIdentifier: String,
        context: Context,
        storageLocation: StorageOption = StorageOption.INTERNAL,
    ) {
        // A second start is ignored with a warning, so the first identifier, context and storage
        // option stay in effect; nothing in this object sets the factory back to null.
        if (factory != null) {
            Log.warn { "The factory has already been started." }
            return
        }
        factory = SdkFactory(
            richieAppIdentifier,
            context,
            storageLocation
        )
    }

    /*
        AdManager
     */
    public fun ads(completion: (adManager: AdManager?) -> Unit) {
        // Reading the var into a local once gives a smart-cast non-null value that the launched
        // coroutine can capture.
        val localFactory = factory
        if (localFactory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            // On this path completion runs at once on the calling thread; on the normal path it
            // runs later inside the coroutine launched below.
            completion(null)
            return
        }
        // The result is delivered only through completion, never as a return value, so callers
        // must not expect the manager to exist when ads returns.
        Scopes.main.launchWithOuterScope {
            val adManager = try {
                localFactory.adManager()
            } catch (e: Throwable) {
                // Any failure from adManager(), including Errors, is logged at warn level and
                // reported to completion as null rather than rethrown.
                Log.warn(e)
                null
            }
            completion(adManager)
        }
    }

    /**
     * If start has not run, the safe call yields null and the elvis calls error, which throws
     * IllegalStateException; failures inside adManager() propagate unchanged.
     */
    public suspend fun ads(): AdManager = factory?.adManager()
        ?: error("Call 'start' before calling any other methods.")

    /*
        BookLibraryUI
     */
    public fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        extraCompositions: Collection<String> = emptyList(),
        completion: (BookLibraryController?) -> Unit
    ) {
        // Same guard and launch pattern as ads; arguments go to the factory by name. The callback
        // form has no books analytics event listener parameter, so analyticsEventListener is not
        // passed from here.
        val localFactory = this.factory
        if (localFactory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            completion(null)
            return
        }
        Scopes.main.launchWithOuterScope {
            val booksController = try {
                localFactory.books(
                    tokenProvider = tokenProvider,
                    analyticsListener = analyticsListener,
                    configuration = configuration,
                    bookOpening = bookOpening,
                    categoryListIconProvider = categoryListIconProvider,
                    bindingOverrideAdapterFactory = bindingOverrideAdapterFactory,
                    fontProvider = fontProvider,
                    colorProvider = colorProvider,
                    extraCompositions = extraCompositions,
                )
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            completion(booksController)
        }
    }

    /**
     * Unlike the callback form, this one also forwards booksAnalyticsEventListener to the factory
     * as analyticsEventListener, and it throws instead of yielding null.
     */
    public suspend fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        booksAnalyticsEventListener: BooksAnalyticsEventListener? = null,
        extraCompositions: Collection<String> = emptyList(),
    ): BookLibraryController = factory?.books(
        tokenProvider = tokenProvider,
        analyticsListener = analyticsListener,
        configuration = configuration,
        bookOpening = bookOpening,
        categoryListIconProvider = categoryListIconProvider,
        bindingOverrideAdapterFactory = bindingOverrideAdapterFactory,
        fontProvider = fontProvider,
        colorProvider = colorProvider,
        analyticsEventListener = booksAnalyticsEventListener,
        extraCompositions = extraCompositions,
    ) ?: error("Call 'start' before calling any other methods.")

    /*
        EditionsUI
     */
    public fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookmarksGateway: BookmarksGateway? = null,
        completion: (Editions?) -> Unit
    ) {
        // Same guard, launch and null-on-Throwable handling as ads and books, with the bookmarks
        // gateway passed through as given.
        val localFactory = this.factory
        if (localFactory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            completion(null)
            return
        }
        Scopes.main.launchWithOuterScope {
            val editions = try {
                localFactory.editions(
                    tokenProvider = tokenProvider,
                    analyticsListener = analyticsListener,
                    configuration = configuration,
                    bookmarksGateway = bookmarksGateway,
                )
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            completion(editions)
        }
    }

    public suspend fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookmarksGateway: BookmarksGateway? = null,
    ): Editions {
        // The factory is read once into a local; a null value falls through the elvis into error,
        // throwing IllegalStateException before any editions work starts.
        val localFactory = this.factory
        return localFactory?.editions(
            tokenProvider = tokenProvider,
            analyticsListener = analyticsListener,
            configuration = configuration,
            bookmarksGateway = bookmarksGateway,
        ) ?: error("Call 'start' before calling any other methods.")
    }
}
