package net.ixlavex.mytools.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import net.ixlavex.mytools.ui.Recorder

/** Phone state: recording starts when a call is answered or placed; the call is logged when it ends. */
class CallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        // Each state comes twice (with and without the number): it is acted on once.
        if (state == last) return
        last = state
        when (state) {
            TelephonyManager.EXTRA_STATE_OFFHOOK -> Recorder.start(ctx)
            TelephonyManager.EXTRA_STATE_IDLE -> Recorder.stop(ctx)
        }
    }

    private companion object {
        var last: String? = null
    }
}
