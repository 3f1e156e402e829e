package net.ixlavex.mytools.ui

import androidx.compose.runtime.DisposableEffectResult
import net.ixlavex.mytools.intercom.Intercom

// Releases Intercom discovery on dispose when a group was set up.
class ReleaseDiscoveryOnDispose(
    private val hasGroup: Boolean,
) : DisposableEffectResult {
    /**
     * Releases only if hasGroup was true when this result was created.
     */
    override fun dispose() {
        if (hasGroup) Intercom.releaseDiscovery()
    }
}
