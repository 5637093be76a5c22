/*
 * Resolves the typeface for each named UI text slot by asking a replaceable provider first and a
 * default provider built from a Context second. It also announces provider swaps to both data
 * binding and Rx listeners. Every getter runs the same two-step lookup on the two private provider
 * fields, so a swapped-in provider may supply only some fonts and leave the rest to the default.
 * setProvider replaces the first provider and calls notifyChange, which the callback registered in
 * init turns into a Unit emission on fontsUpdated. initializeDefaultFontProvider must run with a
 * Context before fonts are read, or any slot the first provider leaves null comes back null.
 */
package fi.selbenix.booklibraryui.binding

import android.content.Context
import android.graphics.Typeface
import androidx.databinding.BaseObservable
import androidx.databinding.Observable
import io.reactivex.subjects.PublishSubject

/**
 * As a Kotlin object this is one process-wide instance, so the two providers stored here are
 * shared by every caller. It is both a data binding Observable, through BaseObservable, and a
 * Fonts implementation, so it can be passed wherever a Fonts is expected and also be observed for
 * changes.
 */
object FontProvider : BaseObservable(), DataBindingValueProvider.Fonts {
    /**
     * Emits Unit with no payload, so a subscriber learns only that fonts changed and must read the
     * getters again. As a PublishSubject it does not replay, so a subscriber that joins after a
     * setProvider call misses that signal.
     */
    private val fontsUpdatedPublisher = PublishSubject.create<Unit>()
    /**
     * Exposed as the plain Observable type, so outside code can subscribe but cannot push events
     * into the subject.
     */
    val fontsUpdated: io.reactivex.Observable<Unit> = fontsUpdatedPublisher

    /**
     * The provider consulted first for every font. It stays null until setProvider is called, and
     * until then every getter goes straight to the default.
     */
    private var fontProvider: DataBindingValueProvider.Fonts? = null
    /**
     * Fallback consulted whenever the first provider is absent or returns null for a slot. It is
     * set only by initializeDefaultFontProvider.
     */
    private var defaultFontProvider: DataBindingValueProvider.Fonts? = null

    /**
     * Runs once, when the object is first accessed, so the callback is in place before any
     * setProvider call can reach notifyChange.
     */
    init {
        // Forward data binding change notifications to Rx subscribers.
        addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            // Reacts to any property id, including the all-properties notification that
            // notifyChange sends, and turns each one into a single Unit emission.
            override fun onPropertyChanged(observable: Observable?, propertyId: Int) {
                fontsUpdatedPublisher.onNext(Unit)
            }
        })
    }

    override fun getActionBarLabelButtonFont(): Typeface? {
        // Reading the mutable property into a local lets Kotlin smart-cast it to non-null. It also
        // makes the check and the call use the same provider object even if setProvider replaces
        // it in between.
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            // The property-style read is the Kotlin view of the interface getter, so it runs the
            // other provider's getActionBarLabelButtonFont.
            val font = safeFontProvider.actionBarLabelButtonFont
            // A null here does not end the lookup; it only means the first provider leaves this
            // slot to the default.
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        // Example: with no provider set and a default that yields typeface T, the result is T. If
        // initializeDefaultFontProvider has not run either, the safe call yields null.
        return safeDefaultFontProvider?.actionBarLabelButtonFont
    }

    /**
     * A non-null title font from the set provider wins even when the default has one too.
     */
    override fun getActionBarTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.actionBarTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.actionBarTitleFont
    }

    /**
     * Returns null only when both lookups come up empty: the first provider is unset or yields
     * null, and the default is unset or yields null for alert messages.
     */
    override fun getAlertMessageFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.alertMessageFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.alertMessageFont
    }

    /**
     * Nothing is cached. Each call asks the providers again, so after setProvider the next read
     * already sees the new provider's menu item font.
     */
    override fun getBookActionsMenuItemFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.bookActionsMenuItemFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.bookActionsMenuItemFont
    }

    /**
     * Fallback works per slot. A provider that returns a typeface for book list titles but null
     * for authors gets the default here, while its own title font is still used by the title
     * getter.
     */
    override fun getBookListItemAuthorFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.bookListItemAuthorFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.bookListItemAuthorFont
    }

    /**
     * The cover overlay title resolves independently of the plain list item title below, so
     * setting one in a provider does not affect the other.
     */
    override fun getBookListItemCoverOverlayTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.bookListItemCoverOverlayTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.bookListItemCoverOverlayTitleFont
    }

    override fun getBookListItemTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.bookListItemTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.bookListItemTitleFont
    }

    /**
     * Example: a provider that returns null and a default returning typeface D give D for the
     * bottom tab bar. A provider returning P gives P, and the default is never asked.
     */
    override fun getBottomTabBarItemFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.bottomTabBarItemFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.bottomTabBarItemFont
    }

    override fun getCategoryListItemFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.categoryListItemFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.categoryListItemFont
    }

    /**
     * When only setProvider has run, a null from the provider yields null here, since the default
     * field is still unset.
     */
    override fun getCategoryListTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.categoryListTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.categoryListTitleFont
    }

    override fun getCompositionItemBookAuthorFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.compositionItemBookAuthorFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.compositionItemBookAuthorFont
    }

    override fun getCompositionItemBookTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.compositionItemBookTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.compositionItemBookTitleFont
    }

    /**
     * The default's getter is not called at all when the override supplies a description font; it
     * is reached only through the null branch.
     */
    override fun getCompositionItemDescriptionFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.compositionItemDescriptionFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.compositionItemDescriptionFont
    }

    /**
     * The small title variant is its own slot, so a provider that sets only the regular
     * composition item title does not change what is returned here.
     */
    override fun getCompositionItemTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.compositionItemTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.compositionItemTitleFont
    }

    override fun getCompositionItemTitleSmallFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.compositionItemTitleSmallFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.compositionItemTitleSmallFont
    }

    /**
     * Each detail-screen font has its own slot, so a provider can restyle the author line without
     * touching the detail title resolved further down.
     */
    override fun getDetailAuthorFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailAuthorFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailAuthorFont
    }

    override fun getDetailBottomDetailTextFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailBottomDetailTextFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailBottomDetailTextFont
    }

    override fun getDetailBottomDetailTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailBottomDetailTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailBottomDetailTitleFont
    }

    /**
     * The chosen provider's Typeface is returned as it is, with no wrapping or adjustment.
     */
    override fun getDetailButtonFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailButtonFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailButtonFont
    }

    /**
     * An absent override (setProvider not yet called) and a null from it take the same path:
     * straight to the default's detail description font.
     */
    override fun getDetailDescriptionFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailDescriptionFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailDescriptionFont
    }

    override fun getDetailRateBookTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailRateBookTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailRateBookTitleFont
    }

    /**
     * Review count and review text are separate slots. A provider returning the same typeface for
     * both simply supplies it to each getter.
     */
    override fun getDetailReviewCountFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailReviewCountFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailReviewCountFont
    }

    override fun getDetailReviewFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailReviewFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailReviewFont
    }

    override fun getDetailReviewTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailReviewTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailReviewTitleFont
    }

    override fun getDetailSecondaryButtonContentFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailSecondaryButtonContentFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailSecondaryButtonContentFont
    }

    override fun getDetailSecondaryButtonFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailSecondaryButtonFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailSecondaryButtonFont
    }

    /**
     * fontsUpdated carries no slot information, so any setProvider call signals every subscriber,
     * and subscribers re-read whichever fonts they use, this song item artist font included.
     */
    override fun getDetailSongItemArtistFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailSongItemArtistFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailSongItemArtistFont
    }

    override fun getDetailSongItemTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailSongItemTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailSongItemTitleFont
    }

    /**
     * For the detail title, a provider set by setProvider is always asked first, and the default
     * is reached only after that provider returns null.
     */
    override fun getDetailTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailTitleFont
    }

    override fun getDetailUpcomingTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.detailUpcomingTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.detailUpcomingTitleFont
    }

    /**
     * If initializeDefaultFontProvider is called again with another Context, later reads here use
     * the new default. No change is announced, because only setProvider notifies.
     */
    override fun getEditModeButtonFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.editModeButtonFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.editModeButtonFont
    }

    override fun getLibraryEmptyLibraryButtonFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.libraryEmptyLibraryButtonFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.libraryEmptyLibraryButtonFont
    }

    override fun getLibraryEmptyLibraryDescriptionFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.libraryEmptyLibraryDescriptionFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.libraryEmptyLibraryDescriptionFont
    }

    override fun getMiniplayerRemainingFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.miniplayerRemainingFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.miniplayerRemainingFont
    }

    override fun getMiniplayerTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.miniplayerTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.miniplayerTitleFont
    }

    override fun getPlayerAuthorFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerAuthorFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerAuthorFont
    }

    /**
     * Seek bar position and remaining time are separate slots, and each falls back to the default
     * on its own.
     */
    override fun getPlayerSeekBarPositionFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerSeekBarPositionFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerSeekBarPositionFont
    }

    override fun getPlayerSeekBarRemainingFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerSeekBarRemainingFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerSeekBarRemainingFont
    }

    /**
     * The provider is asked again on every access. If its own getter changes its answer over time,
     * the next read here reflects that, but no fontsUpdated signal announces it.
     */
    override fun getPlayerSheetListItemFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerSheetListItemFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerSheetListItemFont
    }

    override fun getPlayerSleepTimerFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerSleepTimerFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerSleepTimerFont
    }

    override fun getPlayerSpeedButtonFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerSpeedButtonFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerSpeedButtonFont
    }

    /**
     * Worked case: setProvider(P) with P returning null and a default D returning typeface X gives
     * X. Calling setProvider again with Q returning Y gives Y on the next read.
     */
    override fun getPlayerTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerTitleFont
    }

    override fun getPlayerTocEntryDurationFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerTocEntryDurationFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerTocEntryDurationFont
    }

    override fun getPlayerTocEntryTitleFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerTocEntryTitleFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerTocEntryTitleFont
    }

    /**
     * Like every getter, this returns Typeface?, so the caller must cope with a null when neither
     * provider supplies the progress header typeface.
     */
    override fun getPlayerTocProgressHeaderProgress(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerTocProgressHeaderProgress
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerTocProgressHeaderProgress
    }

    override fun getPlayerTocProgressHeaderRemaining(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerTocProgressHeaderRemaining
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerTocProgressHeaderRemaining
    }

    override fun getPlayerTotalTimeRemainingFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.playerTotalTimeRemainingFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.playerTotalTimeRemainingFont
    }

    override fun getPodcastEpisodeCountFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.podcastEpisodeCountFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.podcastEpisodeCountFont
    }

    /**
     * The unit and value parts of the progress display are separate slots, so a provider may
     * restyle the number while the unit keeps the default font.
     */
    override fun getProgressUnitFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.progressUnitFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.progressUnitFont
    }

    override fun getProgressValueFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.progressValueFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.progressValueFont
    }

    /**
     * The search view typeface follows the same rule: override first, default second, and null if
     * neither has one.
     */
    override fun getSearchViewFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.searchViewFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.searchViewFont
    }

    /**
     * The checked, plain and unchecked segmented control fonts resolve independently. A provider
     * that sets only the checked font leaves the other two to the default.
     */
    override fun getSegmentedControlCheckedFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.segmentedControlCheckedFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.segmentedControlCheckedFont
    }

    override fun getSegmentedControlFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.segmentedControlFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.segmentedControlFont
    }

    override fun getSegmentedControlUncheckedFont(): Typeface? {
        val safeFontProvider = fontProvider
        if (safeFontProvider != null) {
            val font = safeFontProvider.segmentedControlUncheckedFont
            if (font != null) {
                return font
            }
        }

        val safeDefaultFontProvider = defaultFontProvider
        return safeDefaultFontProvider?.segmentedControlUncheckedFont
    }

    /**
     * Replaces any earlier provider outright. The parameter is non-null, so this method cannot
     * reset the field to null. Fonts the new provider leaves null still fall back to the default.
     */
    fun setProvider(fontProvider: DataBindingValueProvider.Fonts) {
        this.fontProvider = fontProvider
        // Runs after the assignment, so listeners that react at once read the new provider's
        // fonts. notifyChange reports every property as changed, so bound views re-read the
        // getters, and the init callback pushes one Unit to fontsUpdated.
        notifyChange()
    }

    /**
     * Call this before fonts are first read; otherwise any slot the main provider leaves null
     * resolves to null. It does not call notifyChange, so views bound earlier keep the fonts they
     * already read until something else triggers a refresh.
     */
    fun initializeDefaultFontProvider(context: Context) {
        // Each call creates a fresh DefaultFontProvider from the given Context and replaces the
        // one from any earlier call.
        defaultFontProvider = DefaultFontProvider(context)
    }
}
