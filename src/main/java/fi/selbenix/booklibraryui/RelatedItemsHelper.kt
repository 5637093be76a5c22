/*
 * Fills a container with horizontal book lists built from related items, and forwards any book the
 * user picks through bookSelected. populateRelatedContent asks the processor for a
 * RelatedViewModel on a Single, shows the spinner only while nothing is displayed yet, and
 * rebuilds the views only when the result differs from lastViewModel. All subscriptions share
 * disposeBag, and onDestroyView clears it. The next populateViews call then subscribes to color
 * updates again.
 */
package fi.selbenix.booklibraryui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailRelatedListBinding
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.Related
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class RelatedItemsHelper {
    private val bookSelectedPublisher: PublishSubject<Metadata> = PublishSubject.create<Metadata>()
    /**
     * Exposed as Observable, so only this class can emit. Each list's selection listener feeds it.
     */
    val bookSelected: Observable<Metadata> = bookSelectedPublisher
    private val disposeBag = CompositeDisposable()

    private val relatedItemsProcessor: ProviderSingleWrapper<Optional<RelatedItemsProcessor>> =
        Provider.relatedItemsProcessor
    /**
     * Holds the model now on screen. Null means nothing is shown, so the next call shows the
     * spinner.
     */
    private var lastViewModel: RelatedViewModel? = null
    /**
     * Holds one adapter per rendered list, so a color change can redraw all of them.
     */
    private val bookListAdapters = mutableListOf<BookListAdapter>()
    private var colorsUpdatedDisposable: Disposable? = null

    /**
     * Redraws every current list when colors change. This subscription lives in disposeBag, so
     * onDestroyView ends it and the next view's lists subscribe again.
     */
    init {
        subscribeToColorUpdates()
    }

    private fun subscribeToColorUpdates() {
        // Prevents a second subscription while the current one is live. After disposeBag.clear
        // disposes it, this check lets the subscription happen again.
        if (colorsUpdatedDisposable?.isDisposed == false) return
        ColorProvider.colorsUpdated.subscribeBy(
            onNext = {
                bookListAdapters.forEach {
                    it.notifyDataSetChanged()
                }
            },
        ).also { colorsUpdatedDisposable = it }.disposeIn(disposeBag)
    }

    private fun isShowingRelatedItems(source: RecommendationsSource): Boolean {
        // Only disk results are skipped once a model exists. Network results are always processed,
        // so they can replace content loaded from disk.
        return source == RecommendationsSource.DISK && lastViewModel != null
    }

    @SuppressLint("InflateParams")
    private fun populateViews(
        container: ViewGroup,
        viewModel: RelatedViewModel,
    ) {
        // Old rows and their adapters are dropped before rebuilding, so bookListAdapters matches
        // exactly the lists in the container.
        container.removeAllViews()
        bookListAdapters.clear()
        subscribeToColorUpdates()
        val context = container.context ?: return
        val resources = context.resources ?: return
        val inflater = LayoutInflater.from(context)
        // Destructures each Item as displayName and books.
        for ((title, books) in viewModel.items) {
            val binding = BooklibraryuiDetailRelatedListBinding.inflate(inflater, null, false)
            binding.booklibraryuiDetailRelatedItemTitle.text = title
            val itemWidthCalculator = BookListItemWidthCalculator(container, BookListAdapter.ListType.HORIZONTAL)
            val useNoDescriptionCover =
                resources.getBoolean(
                    R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height,
                )
            val bookListAdapter =
                BookListAdapter(
                    layoutInflater = inflater,
                    itemWidthCalculator = itemWidthCalculator,
                    shouldCalculateMaxHeightForUnifiedCoverContainerHeight = useNoDescriptionCover,
                    selectionListener = { bookSelectedPublisher.onNext(it) },
                )
            bookListAdapter.setBooks(books)
            binding.booklibraryuiDetailRelatedItemBookList.apply {
                adapter = bookListAdapter
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            }
            container.addView(binding.root)
            bookListAdapters.add(bookListAdapter)
        }
        // The container is made visible only when at least one list was added. It is never hidden
        // here.
        if (container.childCount != 0) {
            container.visibility = View.VISIBLE
        }
    }

    private fun onRelatedContentError(throwable: Throwable) {
        // UnsupportedOperationException is what a missing processor produces, so that case is not
        // logged as an error.
        if (throwable !is UnsupportedOperationException) {
            Log.error(throwable)
        }
    }

    fun onDestroyView() {
        lastViewModel = null
        bookListAdapters.clear()
        // clear disposes the pending processing and the color subscription but leaves the bag
        // usable for the next view.
        disposeBag.clear()
    }

    fun populateRelatedContent(
        container: ViewGroup,
        spinner: View,
        bookGuids: Collection<Guid>,
        related: Collection<Related>,
        fromNetwork: Boolean,
    ) {
        // Empty input clears the views and lastViewModel.
        if (related.isEmpty()) {
            // For example, an empty related list after books were shown clears them and resets
            // lastViewModel, so the next non-empty call shows the spinner again.
            Log.debug { "No related content." }
            lastViewModel = null
            spinner.visibility = View.GONE
            container.removeAllViews()
            return
        }

        val source =
            if (fromNetwork) {
                RecommendationsSource.NETWORK
            } else {
                RecommendationsSource.DISK
            }

        if (isShowingRelatedItems(source)) {
            Log.debug { "Already has a valid view model." }
            return
        }

        // When content is already shown, for example a network refresh over disk results, the
        // update happens without a spinner.
        spinner.visibility = if (lastViewModel == null) View.VISIBLE else View.GONE

        relatedItemsProcessor.single
            .flatMap { processorOptional ->
                val relatedItemsProcessor = processorOptional.value
                if (relatedItemsProcessor != null) {
                    relatedItemsProcessor.process(bookGuids, related, source)
                } else {
                    Single.error(UnsupportedOperationException("Related items processor not set"))
                }
            }
            .doFinally {
                // This runs on both success and error, so the spinner never stays visible after
                // processing ends.
                spinner.visibility = View.GONE
            }
            .subscribeBy(
                onError = ::onRelatedContentError,
                onSuccess = { viewModel ->
                    if (viewModel != lastViewModel) {
                        lastViewModel = viewModel
                        populateViews(container, viewModel)
                    }
                },
            )
            .disposeIn(disposeBag)
    }
}
