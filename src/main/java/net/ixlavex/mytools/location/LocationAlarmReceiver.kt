package net.ixlavex.mytools.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The daily keep-alive alarm of location sharing: sends a fresh position, or retries later. */
class LocationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Locations.keepAlive(context) { pending.finish() }
    }
}
