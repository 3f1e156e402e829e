/*
 * Stores a scanned pairing for either sync or intercom, as chosen by the sync flag, then
 * reconfigures the intercom, shows a toast, clears the found pairing and calls the back action.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Intercom
import net.ixlavex.mytools.intercom.PairingInfo

/** Save the pairing: adopt the key + add the host as a manual peer, reconfigure, go back. */
internal class PairingSaveAction(
    private val sync: Boolean,
    private val info: PairingInfo,
    private val ctx: Context,
    private val onBack: () -> Unit,
    private val found: MutableState<PairingInfo?>
) : () -> Unit {
    override fun invoke() {
        if (sync) {
            Prefs.syncGroup = info.password
            Prefs.syncManual = Prefs.syncManual + "${info.host}:${info.port}"
        } else {
            Prefs.intercomGroup = info.password
            Prefs.intercomManual = Prefs.intercomManual + "${info.host}:${info.port}"
        }
        Intercom.reconfigure(ctx)
        Toast.makeText(ctx, ctx.getString(R.string.intercom_paired), Toast.LENGTH_SHORT).show()
        found.value = null
        onBack()
    }
}
