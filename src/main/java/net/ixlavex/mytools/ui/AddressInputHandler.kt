/*
 * Copies each text-field change straight into the shared address state.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

internal class AddressInputHandler(private val address: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { address.value = it }
}
