package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.CallEntry

/**
 * Actie op klik van gesprek in de lijst: selecteer gesprek.
 */
internal class SelectCallAction(
    private val selectedState: MutableState<CallEntry?>,
    private val call: CallEntry
) : () -> Unit
{
    override fun invoke() {
        // Replaces any earlier selection; a null value means no call is selected.
        selectedState.value = call
    }
}
