/*
 * Shows or hides the custom action bar inside the fragment's view, asks the shared
 * ActionBarProvider to fill it, and, when the provider returns a miniplayer, drives that
 * miniplayer from the audio player's playback state. The action bar is built once in onViewCreated
 * and rebuilt on each emission of the controller's actionBarUpdated flow. Rx subscriptions share
 * one CompositeDisposable, which is cleared when the view is destroyed and disposed only with the
 * fragment, so a recreated view can subscribe again.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Base fragment that keeps the custom action bar and its miniplayer up to date using the
 * [ActionBarProvider] of the [BookLibraryController].
 */
abstract class ActionBarUpdatingFragment : BookLibraryListeningFragment() {
    abstract val actionBarTitle: String?
    abstract val actionBarId: Int?

    open val isActionBarHidden: Boolean
        get() = false

    private val bookLibraryController = Provider.bookLibraryController.single
    /**
     * Each subscription made in updateActionBar waits for the controller's Single and then reads
     * its provider.
     */
    val actionBarProvider: Single<ActionBarProvider> =
        Provider.bookLibraryController.single.map {
            it.actionBarProvider
        }

    /**
     * Replaced whenever the provider hands back a miniplayer, and stopped and nulled in
     * onDestroyView.
     */
    private var miniplayerController: MiniplayerController? = null

    private val disposeBag = CompositeDisposable()

    /**
     * Remembered so the previous playback-state subscription can be taken out of disposeBag when a
     * new miniplayer replaces the old one; CompositeDisposable.remove also disposes it.
     */
    private var playbackStateDisposable: Disposable? = null

    override fun onDestroy() {
        // Unlike clear, dispose makes the bag dispose anything added later, so this happens only
        // when the fragment itself is destroyed.
        disposeBag.dispose()

        super.onDestroy()
    }

    override fun onDestroyView() {
        miniplayerController?.stopUpdating()
        miniplayerController = null

        // clear disposes the current subscriptions but leaves the bag usable for the next view.
        disposeBag.clear()

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateActionBar(view)

        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            // launchIn(this) ties the collection to the scope given to this block, which is
            // started from the view lifecycle scope.
            bookLibraryController.valueOrThrow().actionBarUpdated
                .onEach {
                    updateActionBar()
                }
                .launchIn(this)
        }
    }

    protected fun updateActionBar() {
        // Does nothing when there is no view, for example before onViewCreated or after
        // onDestroyView.
        view?.let { updateActionBar(it) }
    }

    private fun updateActionBar(view: View) {
        // Both branches return early when the layout has no custom action bar view.
        if (isActionBarHidden) {
            val customActionBarView =
                view.findViewById<ViewGroup>(R.id.booklibrary_custom_action_bar) ?: return
            customActionBarView.visibility = View.GONE
        } else {
            val customActionBarView =
                view.findViewById<ViewGroup>(R.id.booklibrary_custom_action_bar) ?: return
            customActionBarView.visibility = View.VISIBLE
            actionBarProvider
                .flatMap { provider ->
                    val customActionBarContainerView =
                        customActionBarView.findViewById<View>(R.id.booklibraryui_custom_action_bar)

                    // A null result from the provider becomes an empty Optional, so the subscriber
                    // still runs but skips the miniplayer; a null title is passed as "".
                    provider.actionBar(
                            actionBarId,
                            actionBarTitle ?: "",
                            customActionBarView,
                            customActionBarContainerView as ViewGroup,
                        )?.map {
                            Optional(it)
                        } ?: Single.just(Optional<ActionBarProvider.ExtraContents>(null))
                }
                .subscribeBy { (value) ->
                    value?.miniplayerView?.let {
                        updateMiniplayer(it, value.miniplayerConfig)
                    }
                }.disposeIn(disposeBag)
        }
    }

    private fun updateMiniplayer(binding: BooklibraryuiMiniplayerBinding, config: MiniplayerController.Config?) {
        // The old controller is stopped before its state subscription is removed and a new
        // controller takes its place.
        miniplayerController?.stopUpdating()
        playbackStateDisposable?.let { disposeBag.remove(it) }

        MiniplayerController(binding).apply {
            if (config != null) {
                applyConfiguration(config)
            }
        }.also {
            miniplayerController = it
        }

        // Every playback state from the audio player gateway is forwarded to whichever miniplayer
        // controller is current at that moment.
        bookLibraryController
            .toObservable()
            .flatMap { bookLibraryController ->
                bookLibraryController.audioPlayerGateway.state
            }
            .subscribeBy {
                miniplayerController?.onPlaybackStateChanged(it)
            }
            .also { playbackStateDisposable = it }
            .disposeIn(disposeBag)
    }
}
