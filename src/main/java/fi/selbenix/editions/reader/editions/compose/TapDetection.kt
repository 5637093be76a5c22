package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope

@Composable
fun TapDetection(onTapped: (Offset) -> Unit) {
    Box(Modifier.fillMaxSize().pointerInput(Unit) {
        detectTapWithoutConsume { onTapped(it) }
    })
}

// Reports taps without consuming the pointer events, so other handlers still receive them.
suspend fun PointerInputScope.detectTapWithoutConsume(tap: (Offset) -> Unit) = coroutineScope {
    // Declared outside awaitEachGesture so the last tap time survives between gestures; awaitTap
    // receives it and updates it through the callback.
    var previousTap = 0L
    // A null result reports nothing.
    awaitEachGesture { awaitTap(previousTap) { now -> previousTap = now }?.let(tap) }
}
