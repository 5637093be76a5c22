/*
 * Builds a category listing of book lists from a composition, adds categories from the app config,
 * and answers which categories hold given books. Each app content update fetches the composition
 * provider again and, if early categories are enabled, loads its categories composition. That
 * result is combined with the app config stream, and every combined pair goes through update.
 * Update rebuilds the listing, pushes it into a BehaviorSubject exposed as a current-value
 * observable, and keeps the composition for categoriesForBook.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.TreeMap

class BookLibraryCategories(
    prepareEarlyCategories: Boolean,
    private val compositionProvider: ProviderSingleWrapper<CompositionProvider>,
    appContentUpdated: Observable<Unit>,
) {
    private var categoryCompositionModel: CompositionModel? = null

    init {
        val appconfig = Provider.bookLibraryAppconfig.observable
        // Each content update re-reads the provider, and distinctUntilChanged drops consecutive
        // equal results so an unchanged composition does not trigger a rebuild.
        val categoriesForAppconfig = appContentUpdated.flatMap { compositionProvider.single.toObservable() }
            .flatMap {
                if (prepareEarlyCategories) {
                    it.categoriesComposition().map { Optional(it) }.toObservable()
                } else {
                    // With early categories off, an empty Optional is emitted, and update turns it
                    // into an empty listing.
                    Single.just(Optional<CompositionModel>(null)).toObservable()
                }
            }
            .distinctUntilChanged()

        // combineLatest emits only after both sources have produced a value, then again whenever
        // either one changes; a missing config value gives no extra categories.
        Observable.combineLatest(appconfig, categoriesForAppconfig) { appConfig, categoriesForComposition ->
            val appConfigValue = appConfig.value
            val extraCategories = appConfigValue?.extraCategories ?: emptyList()
            categoriesForComposition to extraCategories
        }.subscribeBy { (categoriesForComposition, extraCategories) ->
            update(categoriesForComposition.value, extraCategories)
        }.ignoreDisposable()
    }

    private val booksInCategoriesSubject = BehaviorSubject.create<BooksInCategories>()
    private val booksInCategoriesObservable = CurrentValueObservable(booksInCategoriesSubject)

    val booksInCategories: CurrentValueObservable<BooksInCategories>
        get() = booksInCategoriesObservable

    private fun booksInCategoriesFromComposition(composition: CompositionModel, extraCategories: List<BookLibraryAppconfig.Category>): BooksInCategories {
        val categoryMap = mutableMapOf<String, MutableMap<String, CategoryDescription>>()

        fun categoriesFor(groupTitle: String) = categoryMap.getOrPut(groupTitle) { mutableMapOf() }

        // When any member has a group title, members without one are left out
        val shouldIncludeGroupTitles = composition.composition.members.any { !it.groupTitle.isNullOrBlank() }

        composition.composition.members.mapNotNull { compositionMember ->
            val bookListName = compositionMember.bookListName ?: return@mapNotNull null
            // Members with no list name, or whose name matches no book list, are dropped.
            val bookList = composition.bookLists.firstOrNull { it.name == bookListName } ?: return@mapNotNull null

            val displayName = bookList.displayName ?: bookList.name

            val categoryId = bookList.name
            // The third value is the id with an underscore prefix, whereas extra categories pass
            // their name unchanged.
            val categoryDescription = CategoryDescription(displayName, categoryId, "_$categoryId")

            // Each entry pairs the group title with the display name, which becomes the key inside
            // that group.
            compositionMember.groupTitle to (displayName to categoryDescription)
        }.filter {
            if (shouldIncludeGroupTitles) {
                !it.first.isNullOrBlank()
            } else {
                true
            }
        }.forEach { (groupTitle, categoryEntry) ->
            categoriesFor(groupTitle.orEmpty())[categoryEntry.first] = categoryEntry.second
        }

        if (!shouldIncludeGroupTitles) {
            // Without titles there is at most one group, and extras merge into it; for example,
            // two untitled members plus one extra category give a single group of three entries.
            val categories = categoriesFor(categoryMap.keys.firstOrNull().orEmpty())

            extraCategories.forEach { category ->
                categories[category.displayName] = CategoryDescription(category.displayName, category.name, category.name)
            }
        }

        // The TreeMap sorts the groups by title, while each inner map keeps insertion order.
        return BooksInCategories(TreeMap(categoryMap))
    }

    private fun update(categoryCompositionModel: CompositionModel?, extraCategories: List<BookLibraryAppconfig.Category>) {
        if (categoryCompositionModel != null) {
            val categories = booksInCategoriesFromComposition(categoryCompositionModel, extraCategories)
            // The composition is stored only when it is non-null, so categoriesForBook keeps using
            // the last one after an empty emission.
            this.categoryCompositionModel = categoryCompositionModel

            booksInCategoriesSubject.onNext(categories)
        } else {
            booksInCategoriesSubject.onNext(BooksInCategories.empty())
        }
    }

    /**
     * Returns null before any composition has been processed. Otherwise it returns, in member
     * order, the display name of each list holding any of the guids, and an empty list when no
     * guids are given.
     */
    fun categoriesForBook(guids: Collection<Guid>): List<String>? {
        return categoryCompositionModel?.let { composition ->
            composition.composition.members.mapNotNull { compositionMember ->
                val bookListName = compositionMember.bookListName ?: return@mapNotNull null
                val bookList = composition.bookLists.firstOrNull { it.name == bookListName } ?: return@mapNotNull null
                if (guids.isEmpty()) {
                    null
                } else {
                    guids.find { bookList.books.contains(it) }?.let {
                        bookList.displayName ?: bookList.name
                    }
                }
            }
        }
    }
}
