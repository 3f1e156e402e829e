/*
 * Adapts a handler that receives a tap Offset into a plain no-argument callback, discarding the
 * tap position.
 */
package net.ixlavex.mytools.ui

import androidx.compose.ui.geometry.Offset

internal class VideoDoubleTapListener(val onDoubleTap: () -> Unit) : (Offset) -> Unit {
    override fun invoke(ignored: Offset) {
        onDoubleTap()
    }
}
