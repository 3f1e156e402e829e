/*
 * Clears the single-message confirmation state, so the pending message is dropped without being
 * deleted.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.IntercomMessage

internal class CancelConfirmOne(private val confirmOne: MutableState<IntercomMessage?>) : () -> Unit {
    override fun invoke() {
        confirmOne.value = null
    }
}
