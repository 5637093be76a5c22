/*
 * Keeps the current set of saved article ids and forwards save, remove and refresh requests to the
 * list API service. The init block subscribes to the service's events. State updates are
 * republished as an id set through articles. An authentication failure signals loginRequired.
 * Other failures become a localized long toast. The mutating methods return no result; their
 * effect shows up later as a state update event.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class SavedArticlesService(
    private val listAPIService: ListAPIService,
    private val toastPoster: ForegroundToastPoster,
    private val disposeBag: CompositeDisposable,
    private val localeContext: LocaleContext = Provider.static.localeContext,
) {
    /**
     * A BehaviorSubject keeps the last id set, so articles.value and late subscribers see the
     * latest state. Before the first state update arrives, there is no value.
     */
    private val statePublisher: BehaviorSubject<Set<String>> = BehaviorSubject.create()
    /**
     * A PublishSubject has no replay, so only subscribers present when authentication fails get
     * the signal.
     */
    private val loginRequiredPublisher: PublishSubject<Unit> = PublishSubject.create()

    val articles: CurrentValueObservable<Set<String>> = CurrentValueObservable(statePublisher)

    init {
        listAPIService
            .getEvents()
            .subscribeBy(
                onError = { error ->
                    Log.error("List api service error", error)
                },
                onNext = { event ->
                    when (event) {
                        is Event.ServiceFailure -> when (val failure = event.failure) {
                            is Failure.AuthenticationRequired -> {
                                loginRequiredPublisher.onNext(Unit)
                            }

                            else -> {
                                val toastString = toastTextFromFailure(failure)
                                if (toastString != null) {
                                    toastPoster.post(toastString, Toast.LENGTH_LONG)
                                }
                            }
                        }

                        is Event.StateUpdate -> {
                            // Only the ids of the computed items are kept, so duplicate ids
                            // collapse into one entry.
                            statePublisher.onNext(
                                event.new.getComputedItems().map { it.id }.toSet(),
                            )
                        }
                    }
                },
            )
            .disposeIn(disposeBag)
    }

    /**
     * Joins an operation-specific message and a reason with a single space. For example, Add
     * failing with TooManyOperations gives the save-failed text, a space, then the busy text.
     * Failures other than busy or network errors get the internal-error reason.
     */
    private fun toastTextFromFailure(failure: Failure): String? {
        return when (failure.operation) {
            is Operation.Add -> localeContext.getString(R.string.ui_news_saved_articles_save_failed)
            is Operation.Delete -> localeContext.getString(R.string.ui_news_saved_articles_removal_failed)
            // A network error while fetching the whole list returns null, so the caller shows no
            // toast for it. Other GetAll failures still produce a message.
            Operation.GetAll -> {
                // Fetching saved articles error won't be shown if it's a network error.
                if (failure is Failure.NetworkError) {
                    return null
                }
                localeContext.getString(R.string.ui_news_saved_articles_retrieval_failed)
            }
        } + " " + when (failure) {
            is Failure.TooManyOperations -> localeContext.getString(R.string.ui_news_saved_articles_reason_busy)
            is Failure.NetworkError -> localeContext.getString(R.string.ui_news_saved_articles_reason_network_error)
            else -> localeContext.getString(R.string.ui_news_saved_articles_reason_internal_error)
        }
    }

    fun forgetArticle(publisherId: String) {
        // Blank ids are ignored and never reach the API service.
        if (publisherId.isBlank()) {
            return
        }
        listAPIService.delete(publisherId)
    }

    fun getLoginRequired(): Observable<Unit> {
        return loginRequiredPublisher
    }

    fun saveArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }
        listAPIService.add(publisherId)
    }

    fun toggleArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }
        // The choice uses the last published state, not pending operations. If no state has
        // arrived yet, the value is null and the article is saved.
        if (articles.value?.contains(publisherId) == true) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    fun update() {
        listAPIService.update()
    }
}
