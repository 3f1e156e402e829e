/*
 * Clears the shared bulk-confirmation triple, dismissing the prompt without deleting anything.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

internal class CancelConfirmBulk(private val confirmBulk: MutableState<Triple<String, String, String>?>) : () -> Unit {
    override fun invoke() {
        confirmBulk.value = null
    }
}
