package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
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

/**
 * Waits for one tap of the gesture without consuming its events: a press released within the tap
 * timeout and touch slop. A press that comes within the double-tap timeout of the previous tap is
 * the second tap of a double tap and gives null; so does anything that is not a tap.
 */
suspend fun AwaitPointerEventScope.awaitTap(previousTap: Long, onTap: (Long) -> Unit): Offset? {
    val down = awaitFirstDown(requireUnconsumed = false)
    val isSecondTap = down.uptimeMillis - previousTap < viewConfiguration.doubleTapTimeoutMillis
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: return null
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
            return null
        }
        if (!change.pressed) {
            if (change.uptimeMillis - down.uptimeMillis > viewConfiguration.longPressTimeoutMillis || isSecondTap) {
                return null
            }
            onTap(change.uptimeMillis)
            return change.position
        }
    }
}
