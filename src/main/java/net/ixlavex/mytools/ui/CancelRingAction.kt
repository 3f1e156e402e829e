package net.ixlavex.mytools.ui


internal class CancelRingAction(
    private val confirmRing: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    /**
     * Dismisses the confirmation without ringing by clearing the pending id.
     */
    override fun invoke() {
        confirmRing.value = null
    }
}
