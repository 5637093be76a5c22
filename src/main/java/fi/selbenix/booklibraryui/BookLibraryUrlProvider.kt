/*
 * Serves external URLs from two configuration sources. Each prefix URL getter re-reads the current
 * books configuration from `appconfigStore` on every access, so results follow whatever the store
 * holds at that moment. The license URL instead comes from a wrapper taken from `Provider` when
 * the object is constructed. Every getter yields null when its configuration is not present.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.ExternalUrlProvider
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import java.net.URL

class BookLibraryUrlProvider(private val appconfigStore: AppconfigStore<BooksConfig>) : ExternalUrlProvider {
    /**
     * The wrapper object is captured once, but its current value is read on every `licenseUrl`
     * access, so later updates inside the same wrapper are seen.
     */
    private val bookLibraryAppconfig: ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>>

    init {
        bookLibraryAppconfig = Provider.bookLibraryAppconfig
    }

    val bookPrefixUrl: URL?
        get() {
            // Nothing is cached: each prefix getter asks the store anew and returns null while
            // `appconfig` is null.
            val appconfig: BooksConfig? = appconfigStore.appconfig
            return appconfig?.bookPrefixUrl
        }
    val albumPrefixUrl: URL?
        get() {
            val appconfig: BooksConfig? = appconfigStore.appconfig
            return appconfig?.albumPrefixUrl
        }
    val compositionPrefixUrl: URL?
        get() {
            val appconfig: BooksConfig? = appconfigStore.appconfig
            return appconfig?.compositionPrefixUrl
        }
    val playlistPrefixUrl: URL?
        get() {
            val appconfig: BooksConfig? = appconfigStore.appconfig
            return appconfig?.playlistPrefixUrl
        }
    val podcastPrefixUrl: URL?
        get() {
            val appconfig: BooksConfig? = appconfigStore.appconfig
            return appconfig?.podcastPrefixUrl
        }
    val bookAccessPrefixUrl: URL?
        get() {
            val appconfig: BooksConfig? = appconfigStore.appconfig
            return appconfig?.bookAccessPrefixUrl
        }
    val albumAccessPrefixUrl: URL?
        get() {
            val appconfig: BooksConfig? = appconfigStore.appconfig
            return appconfig?.albumAccessPrefixUrl
        }
    override val licenseUrl: URL?
        get() {
            // There are two nullable layers. The wrapper's `value` may be null, or the `Optional`
            // inside it may hold no value, and either case yields a null `licenseUrl`.
            val appconfig: BookLibraryAppconfig? = bookLibraryAppconfig.value?.value
            return appconfig?.licenseUrl
        }
}
