package fi.selbenix.maggio.library.util

import androidx.core.graphics.Insets
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The system bar insets of the activity, for its fragments to pad their content with.
 */
class InsetsViewModel : ViewModel() {
    private val mutableInsets = MutableStateFlow(Insets.NONE)

    val insets: StateFlow<Insets> get() = mutableInsets

    fun update(insets: Insets) {
        mutableInsets.value = insets
    }
}
