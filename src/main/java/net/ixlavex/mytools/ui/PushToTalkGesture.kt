package net.ixlavex.mytools.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.pushToTalkGesture(
    enabledNow: State<Boolean>,
    downNow: State<() -> Unit>,
    upNow: State<() -> Unit>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // When disabled, the press is left unconsumed and no down callback runs.
    if (!enabledNow.value) return
    // Own the gesture, but do not require the release inside the bounds:
    // track the pointer until all fingers go up.
    down.consume()
    var pressed = false
    try {
        downNow.value.invoke()
        pressed = true
        while (true) {
            val ev = awaitPointerEvent()
            ev.changes.forEach { it.consume() }
            if (ev.changes.none { it.pressed }) break
        }
    } finally {
        // Runs on cancellation too, so an interrupted press still releases; skipped if down threw.
        if (pressed) upNow.value.invoke()
    }
}
