/*
 * Routes scanned text: bridge mode accepts a trimmed http or https URL, otherwise the text must
 * parse as a pairing of the expected kind, and any mismatch sets the wrong-kind flag.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.intercom.PairingInfo
import net.ixlavex.mytools.intercom.Qr

internal class PairScanTextHandler(
    private val bridge: Boolean,
    private val bridgeUrl: MutableState<String?>,
    private val wrongKind: MutableState<Boolean>,
    private val kind: String,
    private val found: MutableState<PairingInfo?>
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (bridge) {
            val url = text.trim()
            if (url.startsWith("https://") || url.startsWith("http://")) { wrongKind.value = false; bridgeUrl.value = url }
            else wrongKind.value = true
        } else {
            // A null from Qr.parse changes no state, so the wrong-kind flag keeps its last value.
            Qr.parse(text)?.let {
                if (it.kind == kind) { wrongKind.value = false; found.value = it }
                else wrongKind.value = true
            }
        }
    }
}
