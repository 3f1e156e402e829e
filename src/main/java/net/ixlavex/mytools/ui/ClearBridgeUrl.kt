/*
 * Resets the scanned bridge URL state to null when invoked.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

internal class ClearBridgeUrl(private val bridgeUrl: MutableState<String?>) : () -> Unit {
    override fun invoke() { bridgeUrl.value = null }
}
