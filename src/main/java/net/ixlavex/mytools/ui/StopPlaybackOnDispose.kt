/*
 * Stops playback once the DisposableEffect that returns this object is disposed.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.DisposableEffectResult

internal class StopPlaybackOnDispose(
    private val playback: Playback
) : DisposableEffectResult {

    override fun dispose() {
        playback.stop()
    }
}
