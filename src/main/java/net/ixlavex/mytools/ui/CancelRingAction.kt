package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

internal class CancelRingAction(
    private val confirmRing: MutableState<String?>,
) : () -> Unit {
    /**
     * Dismisses the confirmation without ringing by clearing the pending id.
     */
    override fun invoke() {
        confirmRing.value = null
    }
}
