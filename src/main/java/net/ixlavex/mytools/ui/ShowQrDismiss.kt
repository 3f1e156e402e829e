/*
 * Hides the QR display by clearing its visibility flag when invoked.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

internal class ShowQrDismiss(private val showQr: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showQr.value = false }
}
