/*
 * Discards a scanned pairing result by setting the shared state back to null.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.intercom.PairingInfo

internal class ClearFoundPairing(private val found: MutableState<PairingInfo?>) : () -> Unit {
    override fun invoke() { found.value = null }
}
