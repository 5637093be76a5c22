/*
 * Declares what a host supplies to give a library screen an action bar. actionBar builds the bar
 * in a container and emits the miniplayer binding with its optional config. onButtonClicked
 * streams Back and BookActions taps.
 */
package fi.selbenix.booklibraryui

import android.view.ViewGroup

import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import io.reactivex.Observable
import io.reactivex.Single

public interface ActionBarProvider {
    public sealed class ButtonClick {
        public object Back : ButtonClick()
        public object BookActions : ButtonClick()
    }

    public class ExtraContents(
        public val miniplayerView: BooklibraryuiMiniplayerBinding,
        public val miniplayerConfig: MiniplayerController.Config?,
    )

    public val onButtonClicked: Observable<ButtonClick>?
    public fun onDestroyView()
    /**
     * The result and the click stream are both nullable, so callers must handle an implementation
     * that returns null.
     */
    public fun actionBar(titleResId: Int?, title: String, container: ViewGroup, miniplayerContainer: ViewGroup?): Single<ExtraContents>?
}
