package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.location.Locations

internal class RingAction(
    private val id: String,
    private val confirmRing: MutableState<String?>,
    private val ctx: Context,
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
