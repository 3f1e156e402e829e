package net.ixlavex.mytools.ui

import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class CancelRingLambda(
    private val confirmRing: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    /**
     * Dismisses the confirmation without ringing by clearing the pending id.
     */
    override fun invoke() {
        confirmRing.value = null
    }
}
