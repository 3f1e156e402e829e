package net.ixlavex.mytools.ui

import net.ixlavex.mytools.location.Locations

internal class RingAction(
    private val id: String,
    private val confirmRing: androidx.compose.runtime.MutableState<String?>,
    private val ctx: android.content.Context,
    private val name: String,
) : () -> Unit {
    /**
     * Clears the pending confirmation, then rings. RingResultToast reports the outcome for this
     * name.
     */
    override fun invoke() {
        confirmRing.value = null
        Locations.ring(id, RingResultToast(ctx, name))
    }
}
