/*
 * Builds one local news feed by resolving news feed providers for stored tab ids, merging their
 * output with a script taken from the asset pack, and passing the result to registered listeners.
 * update() reads the ids from the shared id list manager, resolves providers through the async
 * provider factory, and wires a FeedsUpdateTracker, a LocalNewsFeedsMerger and a
 * LocalNewsFeedProvider together. That call ends with either onUpdateContent or
 * onFailUpdatingContent on every live listener. Listeners are held weakly, so one that is no
 * longer referenced elsewhere stops getting callbacks without being removed.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import java.io.File
import java.lang.ref.WeakReference

class LocalNewsFeedInteractor(private val tabGroupConfig: TabGroupConfig) {
    private val localNewsFeedIdListManager: LocalNewsFeedIdListManager

    private var localNewsFeedProvider: LocalNewsFeedProvider? = null
    /**
     * Cleared weak entries stay in the list; the notify loops skip them because get() returns
     * null.
     */
    private var listeners: MutableList<WeakReference<LocalNewsFeedInteractorListener>>

    /**
     * Read again on each access, so update uses whatever asset pack the static provider holds at
     * that moment.
     */
    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    /**
     * Null while Provider.async is null; in that case no providers are resolved and no transformer
     * is passed on.
     */
    private val feedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    interface LocalNewsFeedInteractorListener {

        fun onUpdateContent(feed: NewsFeed)

        fun onFailUpdatingContent(e: Exception)
    }

    private fun notifyListenersOnFailUpdatingContent(e: Exception) {
        for (listener in listeners) {
            listener.get()?.onFailUpdatingContent(e)
        }
    }

    private fun notifyListenersOnUpdateContent(feed: NewsFeed) {
        for (listener in listeners) {
            listener.get()?.onUpdateContent(feed)
        }
    }

    private fun handleUpdateContent(feed: NewsFeed) {
        notifyListenersOnUpdateContent(feed)
    }

    fun addListener(listener: LocalNewsFeedInteractorListener) {
        // Prevent adding duplicate listeners.
        for (weakListener in listeners) {
            // Compared by identity, so a distinct listener object is still added even if it equals
            // one already registered.
            if (weakListener.get() !== listener) {
                continue
            }

            return
        }

        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: LocalNewsFeedInteractorListener) {
        for (weakListener in listeners) {
            if (weakListener.get() === listener) {
                // Returning right after the removal keeps the loop from continuing over a list it
                // has just changed.
                listeners.remove(weakListener)
                return
            }
        }
    }

    fun update() {
        val ids = localNewsFeedIdListManager.getIds()
        // Checked before any provider lookup, so an empty id list fails at once without building
        // anything.
        if (ids.isEmpty()) {
            // In case of error, we should show remote news.
            notifyListenersOnFailUpdatingContent(Exception("Empty ids"))
            return
        }

        val providers: MutableList<NewsFeedProvider> = mutableListOf()
        for (id in ids) {
            // Ids that the factory cannot map are dropped without notice, so the list can be
            // shorter than ids.
            val provider = feedProviderFactory?.getNewsFeedProviderFromTabId(id)
            if (provider != null) {
                providers.add(provider)
            }
        }
        val feedsDataProvider = FeedsUpdateTracker(providers.toList())

        // The tracker is already built here, but if this asset is missing nothing is started on
        // it.
        val mergeFunctionAsset = tabGroupConfig.feedMergeFunctionAsset
        if (mergeFunctionAsset == null) {
            notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
            return

        } else {
            val filePath = assetPack?.getFilePath(mergeFunctionAsset)
            if (filePath == null) {
                notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
                return

            } else {
                // The lambda reads the file each time the merger asks for the function, not here.
                val functionProvider = { Helpers.loadStringFromDisk(File(filePath)) }
                val feedsMerger = LocalNewsFeedsMerger(functionProvider)

                // Post-processing.
                val localFeedId = tabGroupConfig.feedMergeFunctionFeedIdentifier

                val transformer = feedProviderFactory?.feedTransformer

                // Replaces any provider from an earlier update; only the latest one is kept
                // referenced.
                localNewsFeedProvider = LocalNewsFeedProvider(localFeedId, feedsDataProvider, feedsMerger, transformer)
                // The error is wrapped in a new Exception so listeners always receive an
                // Exception, even when the failure was another Throwable.
                localNewsFeedProvider
                    ?.update()
                    ?.success { feed -> handleUpdateContent(feed) }
                    ?.error { error -> notifyListenersOnFailUpdatingContent(Exception(error)) }
            }
        }

    }

    /**
     * Runs after the property declarations; listeners starts empty and the id list manager comes
     * from the static provider.
     */
    init {
        this.localNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
        listeners = mutableListOf()
    }
}
