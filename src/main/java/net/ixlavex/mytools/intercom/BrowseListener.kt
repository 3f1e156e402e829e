/*
 * Handles local-network service discovery for the intercom; start, stop and failure callbacks only
 * log, and only when diagnostic logging is on. A found service is ignored if it is this device's
 * own, otherwise its announcement time is stored, its name leaves Intercom.goneNames, and it is
 * resolved through NsdResolver unless already known online. A lost service has its pending resolve
 * cancelled, joins Intercom.goneNames and triggers an immediate probe.
 */
package net.ixlavex.mytools.intercom

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

import net.ixlavex.mytools.data.DebugLog
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.sync.NsdResolver

private const val TAG = "MyToolsIntercom"

/** Follows intercom services found and lost on the local network and logs discovery events when diagnostics are on. */
class BrowseListener : NsdManager.DiscoveryListener {

    override fun onDiscoveryStarted(type: String) {
        if (Prefs.diagnosticLogging) {
            val msg = "browse started $type"
            Log.i(TAG, msg)
            DebugLog.add('I', TAG, msg)
        }
    }

    override fun onDiscoveryStopped(type: String) {
        if (Prefs.diagnosticLogging) {
            val msg = "browse stopped $type"
            Log.i(TAG, msg)
            DebugLog.add('I', TAG, msg)
        }
    }

    override fun onStartDiscoveryFailed(type: String, error: Int) {
        if (Prefs.diagnosticLogging) {
            val msg = "browse start failed $type error $error"
            Log.w(TAG, msg)
            DebugLog.add('W', TAG, msg)
        }
    }

    override fun onStopDiscoveryFailed(type: String, error: Int) {
        if (Prefs.diagnosticLogging) {
            val msg = "browse stop failed $type error $error"
            Log.w(TAG, msg)
            DebugLog.add('W', TAG, msg)
        }
    }

    override fun onServiceFound(info: NsdServiceInfo) {
        // ownServiceName is set by RegistrationWatcher once this device's registration succeeds.
        val own = info.serviceName == Intercom.ownServiceName
        if (Prefs.diagnosticLogging) {
            val msg = "service found ${info.serviceName}" + if (own) " (own, ignored)" else ""
            Log.i(TAG, msg)
            DebugLog.add('I', TAG, msg)
        }
        if (own) return
        // The announcement is recorded even for a known online peer that is not resolved again.
        Intercom.announcedAt[info.serviceName] = System.currentTimeMillis()
        // A service that was lost and is now announced again no longer counts as gone.
        Intercom.goneNames.remove(info.serviceName)
        val known = Intercom.discovered[info.serviceName]
        // Only unknown or offline peers are resolved; the result goes to Intercom.handleResolved
        // through ResolvedHandler.
        if (known != null && known.online) return
        NsdResolver.resolve(Intercom.appCtx, info, ResolvedHandler)
    }

    override fun onServiceLost(info: NsdServiceInfo) {
        if (Prefs.diagnosticLogging) {
            val msg = "service lost ${info.serviceName}"
            Log.i(TAG, msg)
            DebugLog.add('I', TAG, msg)
        }
        // Any resolve still pending for that name is cancelled before it is marked gone.
        NsdResolver.cancel(info.serviceName)
        Intercom.goneNames.add(info.serviceName)
        Intercom.probeNow()
    }
}
