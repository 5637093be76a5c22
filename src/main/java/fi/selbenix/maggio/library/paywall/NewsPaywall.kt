/*
 * Decides whether a news article can be read by combining the customer's entitlements, the
 * article's own entitlement list and metered flag, and a monthly free-article meter, and tells
 * registered listeners when those answers may have changed. accessStateForArticle fetches the full
 * article through fullArticleProvider, switches to the UI scheduler and runs accessState on it.
 * requestMeteredAccessToArticle builds on that result to spend a free article. A new JWT, a meter
 * period rollover, a spent article and a debug reset all trigger the same notifications:
 * per-article listeners first, then state listeners. Listeners are held only through weak
 * references, so callers must keep their own strong reference for as long as they want callbacks.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.Date

public class NewsPaywall(
    public val meter: NewsPaywallMeter,
    private val fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
    private val entitlementsProvider: EntitlementsProvider,
    private val disposeBag: CompositeDisposable
) {
    /**
     * Per-article listeners keyed by identification. Entries are added but never removed here, and
     * listeners that were garbage collected are simply skipped when notifying.
     */
    private val articleListeners: MutableMap<NewsArticleIdentification, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>> =
        mutableMapOf()

    /**
     * A WeakReference compares by identity, so adding the same listener twice stores two
     * references and it will be called twice.
     */
    private val stateListeners: MutableSet<WeakReference<NewsPaywallStateListener>> =
        mutableSetOf()

    public val numberOfUsedFreeArticles: Int
        get() = meter.numberOfUsedFreeArticles()

    public val numberOfRemainingFreeArticles: Int
        get() = meter.numberOfRemainingFreeArticles()

    public val numberOfFreeArticlesForPeriod: Int
        get() = meter.freeArticlesPerPeriod

    public val remainingFreeArticlesStateText: String
        get() = meter.remainingFreeArticlesStateText

    public val getAccessText: String
        get() = meter.getAccessText

    init {
        // Every JWT emission re-notifies all listeners because entitlements feed directly into
        // accessState.
        entitlementsProvider.jwtObservable.subscribeBy(
            onNext = {
                notifyAllListenersOfChangedArticleStates()
                notifyAllStateListenersDidChangeState()
            }
        ).disposeIn(disposeBag)

        // Replaces any listener already set on the meter. The meter calls it when its
        // start-of-month timer fires.
        meter.periodChangeListener = {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }
    }

    /**
     * True when this article's publisherId is already recorded in the meter for the current
     * period, so reopening it does not spend another free article.
     */
    public fun paymeterConsumedByArticle(article: NewsArticle): Boolean {
        return meter.hasAccessTo(article.publisherId)
    }

    public fun debug_resetMeter() {
        // Clearing the stored meter can change the state of every metered article, so every
        // listener is notified.
        meter.debug_resetMeter()

        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    public fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, article: NewsArticleIdentification) {
        articleListeners.getOrPut(article) { mutableSetOf() }.add(WeakReference(listener))
    }

    public fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners.add(WeakReference(listener))
    }

    public fun removeStateListener(listener: NewsPaywallStateListener) {
        // Removes every stored reference to this listener, including duplicates.
        stateListeners.removeAll { it.get() == listener }
    }

    public fun requestMeteredAccessToArticle(article: NewsArticle) {
        // The state is re-evaluated before spending, so a free article is used only when the
        // article is currently CanBeAccessedViaMeteredPaywall. Every other state is ignored.
        accessStateForArticle(article).subscribeBy(
            onSuccess = {
                when (it) {
                    is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                        // Guards against spending past the limit. useFreeArticle also returns
                        // silently in this case.
                        if (meter.areAllFreeArticlesUsed) {
                            Log.debug("Trying to get request access for article when metered paywall is full: $article")
                            return@subscribeBy
                        }

                        meter.useFreeArticle(article.publisherId)

                        // Using the last free article moves every other metered article to
                        // MeteredPaywallFull or NeedsPremiumAccess, so all article listeners are
                        // told. Otherwise only this article's state changed.
                        if (meter.areAllFreeArticlesUsed) {
                            notifyAllListenersOfChangedArticleStates()
                        } else {
                            notifyDidChangeAccessState(NewsArticleIdentification(article))
                        }
                        notifyAllStateListenersDidChangeState()
                    }
                    is NewsArticleAccessState.HasAccess -> Unit
                    is NewsArticleAccessState.MeteredPaywallNeedsEntitlements -> Unit
                    is NewsArticleAccessState.MeteredPaywallFull -> Unit
                    is NewsArticleAccessState.NeedsPremiumAccess -> Unit
                    is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> Unit
                    is NewsArticleAccessState.NoAccess -> Unit
                    is NewsArticleAccessState.Unknown -> Unit
                }
            }
        ).disposeIn(disposeBag)
    }

    /**
     * Emits on the UI scheduler, so accessState and the meter reads it makes run there.
     */
    public fun accessStateForArticle(article: NewsArticle): Single<NewsArticleAccessState> {
        return fullArticleProvider(article)
            .observeOn(UiScheduler.scheduler)
            .map { fullArticle -> accessState(fullArticle) }
    }

    public fun accessHtmlContextStateForArticle(article: NewsArticle?): Single<String> {
        if (article == null) {
            // A null article gives the same string that the Unknown state maps to.
            return Single.just("unknown")
        }
        return accessStateForArticle(article).map { accessHtmlContextStateWithAccessState(it) }
    }

    /**
     * Collapses the states into four strings. Both premium-locked states and NoAccess become
     * "no_access", and all three metered-paywall states become "metered".
     */
    private fun accessHtmlContextStateWithAccessState(state: NewsArticleAccessState): String {
        return when (state) {
            is NewsArticleAccessState.Unknown -> "unknown"
            is NewsArticleAccessState.NoAccess,
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay,
            is NewsArticleAccessState.NeedsPremiumAccess -> "no_access"
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall,
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull -> "metered"
            is NewsArticleAccessState.HasAccess -> "access"
        }
    }

    private fun accessState(article: NewsArticleFeedArticle): NewsArticleAccessState {
        // A null or empty entitlement list means the article is free. Otherwise a matching
        // customer entitlement grants access before the meter is consulted, so entitled customers
        // never spend free articles.
        val accessEntitlements: List<String> = article.accessEntitlements ?: return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Free)

        if (accessEntitlements.isEmpty()) {
            return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Free)
        }

        // A metered flag of false or null both take the premium path.
        if (article.metered != true) {
            return findAccessState(accessEntitlements) ?: if (article.prefersOverlayPaywall) {
                NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay
            } else {
                NewsArticleAccessState.NeedsPremiumAccess
            }
        }

        return findAccessState(accessEntitlements) ?: run {
            // When the config lists required entitlements, the customer needs at least one of
            // them, read from the decoded JWT rather than from currentEntitlements. With no JWT
            // the list is empty and the result is NoAccess.
            if (meter.meterConfig.requiredEntitlements.isNotEmpty()) {
                val customerEntitlements = entitlementsProvider.jwt?.let { Jwt(it).entitlements }.orEmpty()

                val hasConfiguredEntitlement = meter.meterConfig.requiredEntitlements.any { entitlement ->
                    customerEntitlements.contains(entitlement)
                }

                if (!hasConfiguredEntitlement) {
                    return NewsArticleAccessState.NoAccess
                }
            }

            if (meter.hasAccessTo(article.publisherId)) {
                return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Meter)
            }

            // Example: with 5 free articles per period and 5 recorded ids, the remaining count is
            // 0, and the config chooses between the full paywall and MeteredPaywallFull.
            if (meter.areAllFreeArticlesUsed) {
                if (meter.meterConfig.showFullPaywallWhenAllArticlesUsed) {
                    return NewsArticleAccessState.NeedsPremiumAccess
                }
                return NewsArticleAccessState.MeteredPaywallFull
            }

            return NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
        }
    }

    /**
     * Returns HasAccess as soon as any customer entitlement appears in the article's list. Returns
     * null when none match, including when the customer has none.
     */
    private fun findAccessState(accessEntitlements: List<String>): NewsArticleAccessState.HasAccess? {
        val customerEntitlements = entitlementsProvider.currentEntitlements
        return customerEntitlements.firstOrNull { entitlement ->
            accessEntitlements.contains(entitlement)
        }?.let {
            NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Entitlements)
        }
    }

    private fun notifyAllListenersOfChangedArticleStates() {
        articleListeners.keys.forEach { notifyDidChangeAccessState(it) }
    }

    private fun notifyAllStateListenersDidChangeState() {
        // State listeners are notified after article listeners in every caller.
        stateListeners.forEach { it.get()?.newsPaywallDidChangeState(this) }
    }

    private fun notifyDidChangeAccessState(identification: NewsArticleIdentification) {
        articleListeners[identification]?.forEach {
            it.get()?.newsPaywallDidChangeAccessState(
                this,
                identification
            )
        }
    }

    public companion object {
        public fun create(
            context: Context,
            newsPaywallMeterConfig: NewsPaywallMeterConfig,
            fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
            entitlementsProvider: EntitlementsProvider,
            disposeBag: CompositeDisposable
        ): NewsPaywall {
            // Meter data is stored through SharedPreferencesMeterDataStore and compared against
            // the real clock.
            val meter = NewsPaywallMeter(
                newsPaywallMeterConfig,
                SharedPreferencesMeterDataStore(context),
                NormalClock()
            ) { fireDate, f ->
                val timer = HandlerRunner()
                // Delay in milliseconds from now until the start of the meter's next period.
                timer.schedule(fireDate.time - Date().time, f)
                timer
            }

            return NewsPaywall(
                meter,
                fullArticleProvider,
                entitlementsProvider,
                disposeBag
            )
        }
    }
}
