/*
 * Collects timestamped diagnostic lines in a bounded buffer and builds a plain-text report for
 * support. The level methods return at once when the preference is off; otherwise each evaluates
 * its message lambda, passes the text to Log and to add. The report then reads preferences and
 * live state from Bridge, Intercom, Sync and Locations, and copies the buffer last. Every use of
 * the shared formatter and buffer is guarded by the lock on lines.
 */
package net.ixlavex.mytools.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.util.Log
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import net.ixlavex.mytools.intercom.Bridge
import net.ixlavex.mytools.intercom.Intercom
import net.ixlavex.mytools.location.Locations
import net.ixlavex.mytools.sync.Sync

/**
 * Diagnostic logging. While [Prefs.diagnosticLogging] is on, [i], [w] and [d] write to
 * android.util.Log and to an in-memory ring of the last [KEEP] lines, which [report] includes.
 * Lambdas keep disabled call sites free of string building cost.
 */
object DebugLog {
    /**
     * Each add trims the buffer back to this size, so the 1201st line pushes out the oldest.
     */
    private const val KEEP = 1200
    private val lines = ArrayDeque<String>()
    /**
     * SimpleDateFormat keeps internal state, so every format call here runs while holding the
     * lines lock.
     */
    private val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    /**
     * Skips the diagnosticLogging check, so lines passed here directly are kept even while logging
     * is off.
     */
    fun add(level: Char, tag: String, text: String) {
        synchronized(lines) {
            lines.addLast("${time.format(Date())} $level/$tag: $text")
            while (lines.size > KEEP) lines.removeFirst()
        }
    }

    fun i(tag: String, msg: () -> String) {
        if (!Prefs.diagnosticLogging) return
        // The lambda runs once, so Log and the buffer receive the same text.
        val text = msg()
        Log.i(tag, text)
        add('I', tag, text)
    }

    fun w(tag: String, msg: () -> String) {
        if (!Prefs.diagnosticLogging) return
        val text = msg()
        Log.w(tag, text)
        add('W', tag, text)
    }

    fun d(tag: String, msg: () -> String) {
        if (!Prefs.diagnosticLogging) return
        val text = msg()
        Log.d(tag, text)
        add('D', tag, text)
    }

    /** Active network type, transport, and validation state. */
    private fun network(ctx: Context): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // With no active network or no capabilities reported, the report shows "none".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // Transports are tested in order, so Wi-Fi carried through a VPN reads "Wi-Fi +VPN,
        // internet ok".
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "other"
        }
        val vpn = if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) " +VPN" else ""
        val net = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "internet ok"
        else "no internet verified"
        return "$type$vpn, $net"
    }

    /** Host of a bridge URL, for the report. */
    private fun host(url: String) = try {
        // Parses the normalized URL; a missing host or any parse exception both yield "?".
        URI(Bridge.normalize(url)).host ?: "?"
    } catch (e: Exception) {
        "?"
    }

    /** Self contained report: app, device, network and setup state, then the log. */
    fun report(ctx: Context): String = buildString {
        appendLine("MyTools 1.0.451249 full on ${Build.MANUFACTURER} ${Build.MODEL}, " +
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        // Formatting takes the lines lock because the formatter is shared with add.
        appendLine("Report made ${synchronized(lines) { time.format(Date()) }}; network: ${network(ctx)}")
        // Holds the Boolean result, or the string "?" if the system call throws.
        val ignoring = try {
            ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)
        } catch (e: Exception) {
            "?"
        }
        appendLine("Battery optimization ignored: $ignoring")
        // Group and token are shown only as set or not set; their values never enter the report.
        appendLine("Intercom: group ${if (Prefs.intercomGroup != null) "set" else "not set"}, " +
            "receive ${Prefs.intercomReceive}, bridge ${if (Prefs.intercomBridgeOn) "on" else "off"} " +
            "at ${host(Prefs.intercomBridgeUrl)}, token ${if (Prefs.intercomBridgeToken.isNotEmpty()) "set" else "none"}")
        appendLine("Sync: group ${if (Prefs.syncGroup != null) "set" else "not set"}, " +
            "enabled ${Prefs.syncEnabled}, bridge ${if (Prefs.syncBridgeOn) "on" else "off"} " +
            "at ${host(Prefs.syncBridgeUrl)}")
        appendLine("Bridge status: ${Bridge.status.value}")
        appendLine("Bridge usable: intercom ${Intercom.bridgeChannel.usable}, " +
            "sync ${Sync.bridgeChannel.usable}")
        appendLine("Devices: intercom ${Intercom.peers.value.size} " +
            "(${Intercom.peers.value.count { it.online }} online), " +
            "sync ${Sync.peers.value.size} " +
            "(${Sync.peers.value.count { it.online }} online)")
        appendLine("Locations: sharing ${Prefs.locationSharing}, findable ${Prefs.locationFindable}, " +
            "ticked ${Prefs.locationShareWith.size}, permission ${Locations.hasForeground(ctx)}" +
            "/${Locations.hasBackground(ctx)}, every ${Prefs.locationIntervalMin} min, " +
            "watch ${Prefs.locationWatchSec} s")
        appendLine("Diagnostic logging: ${Prefs.diagnosticLogging}")
        appendLine("--- log ---")
        // The lock is held during the copy, so a concurrent add cannot change the buffer
        // mid-iteration.
        synchronized(lines) { for (l in lines) appendLine(l) }
    }
}
