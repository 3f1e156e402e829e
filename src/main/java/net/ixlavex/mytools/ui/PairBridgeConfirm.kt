/*
 * Confirms a scanned bridge URL: the sync flag picks which pair of preferences receives it, then
 * the intercom is reconfigured, a toast is shown, the pending URL is cleared and the caller's back
 * action runs.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Intercom

/** Bridge scanned: store the URL for sync or intercom, turn the bridge on, reconfigure and go back. */
internal class PairBridgeConfirm(
    private val sync: Boolean,
    private val url: String,
    private val ctx: Context,
    private val onBack: () -> Unit,
    private val bridgeUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only one target is written, so the other bridge's settings keep their values.
        if (sync) { Prefs.syncBridgeUrl = url; Prefs.syncBridgeOn = true }
        else { Prefs.intercomBridgeUrl = url; Prefs.intercomBridgeOn = true }
        Intercom.reconfigure(ctx)
        Toast.makeText(ctx, ctx.getString(R.string.intercom_bridge_set), Toast.LENGTH_SHORT).show()
        bridgeUrl.value = null
        onBack()
    }
}
