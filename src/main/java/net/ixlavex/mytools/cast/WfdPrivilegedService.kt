/*
 * A Binder service, run under the shell package's identity, advertises this device as a Wi-Fi
 * Display primary sink through the hidden wifip2p system service and reports whether a group has
 * formed. start() wraps the raw service in a WifiP2pManager, opens a channel with a
 * shell-attributed context and posts the upkeep runnable onto a private handler thread. Upkeep
 * polls connection info every five seconds; every twelfth poll it re-advertises and restarts
 * discovery. It stops itself if another party changes the advertisement, and kills the process if
 * neither start() nor link() has been called for a minute. The volatile fields carry state between
 * the binder threads that call in and the worker thread that writes it.
 */
package net.ixlavex.mytools.cast

import android.content.AttributionSource
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pWfdInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.view.Display
import java.io.File
import java.lang.reflect.InvocationTargetException

class WfdPrivilegedService : IWfdPrivileged.Stub() {

    /**
     * The worker starts at construction. Its looper runs upkeep and receives the channel's and the
     * listeners' callbacks.
     */
    private val worker = HandlerThread("wfd-privileged").apply { start() }
    private val handler = Handler(worker.looper)

    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var controlPort = RTSP_CONTROL_PORT
    @Volatile private var running = false
    @Volatile private var lastError: String? = null
    @Volatile private var linkState = "idle"
    @Volatile private var advertisedAtLeastOnce = false
    /**
     * Set at construction, so the orphan timeout counts from creation as well as from each later
     * call.
     */
    @Volatile private var lastCall = System.currentTimeMillis()

    private companion object {
        const val SHELL_PACKAGE = "com.android.shell"
        const val POLL_MS = 5_000
        const val MAX_THROUGHPUT_MBPS = 50
        const val ORPHAN_TIMEOUT_MS = 60_000L   // dead man's switch, see below
        const val ADVERTISE_EVERY_MS = 60_000   // the advertisement is re-stated this often
    }

    // --- Control --------------------------------------------------------------

    override fun start(controlPort: Int): String? {
        lastCall = System.currentTimeMillis()
        this.controlPort = controlPort
        // A repeated start only stores the new port, which the next advertising round picks up.
        if (this.channel != null) return null
        val service = wifiP2pService()
            ?: return "The system's Wi-Fi Direct service is not reachable."
        // The platform checks that the caller may configure a wireless display.
        try {
            // An InvocationTargetException here carries the platform's own refusal as its cause,
            // which is reported to the caller.
            service.javaClass.getMethod("checkConfigureWifiDisplayPermission").invoke(service)
        } catch (e: InvocationTargetException) {
            return "This Android build refuses to let the shell advertise a wireless display " +
                "(${e.cause})."
        } catch (e: Exception) {
            return "Could not check the wireless display permission: $e"
        }
        val manager = try {
            // The manager is built around the raw service object through its non-public
            // constructor instead of being obtained from a Context.
            WifiP2pManager::class.java
                .getDeclaredConstructor(Class.forName("android.net.wifi.p2p.IWifiP2pManager"))
                .apply { isAccessible = true }
                .newInstance(service)
        } catch (e: Exception) {
            return "Could not reach Wi-Fi Direct from the shell process: $e"
        }
        // The shell context makes the framework attribute this channel's requests to the shell
        // package.
        val channel = manager.initialize(ShellContext(), worker.looper, null)
            ?: return "Wi-Fi Direct refused a channel. Is Wi-Fi switched on?"
        this.manager = manager
        this.channel = channel
        running = true
        // The first run has tick 0, so it advertises at once.
        handler.post(upkeep)
        return null
    }

    /**
     * Each teardown step is wrapped separately, so one failure does not skip the rest. Clearing
     * the fields lets a later start() build a fresh channel.
     */
    override fun stop() {
        running = false
        handler.removeCallbacks(upkeep)
        val m = manager
        val c = channel
        if (m != null && c != null) {
            // Sending disabled WFD info withdraws the advertisement.
            val off = WifiP2pWfdInfo().apply { isEnabled = false }
            runCatching { m.setWfdInfo(c, off, null) }
            runCatching { m.stopPeerDiscovery(c, null) }
            runCatching { c.close() }
        }
        manager = null
        channel = null
        linkState = "idle"
        lastError = null
    }

    override fun link(): String {
        lastCall = System.currentTimeMillis()
        // An error takes precedence over the state and is cleared only by a later successful
        // advertisement or by stop().
        lastError?.let { return "error $it" }
        return linkState
    }

    /**
     * Once the worker's looper has quit, the handler no longer runs posted work, so the service
     * cannot be used again.
     */
    override fun destroy() {
        stop()
        worker.quitSafely()
    }

    // --- Bodywork -------------------------------------------------------------

    private class ShellContext : ContextWrapper(null) {
        override fun getApplicationContext(): Context = this
        override fun getPackageName() = SHELL_PACKAGE
        override fun getOpPackageName() = SHELL_PACKAGE
        override fun getMainLooper(): Looper = Looper.getMainLooper()
        override fun getAttributionTag(): String? = null
        /**
         * The attribution carries this process's uid with the shell package name, matching
         * getPackageName().
         */
        override fun getAttributionSource(): AttributionSource =
            AttributionSource.Builder(Process.myUid()).setPackageName(SHELL_PACKAGE).build()
        /**
         * Any framework path that asks this context for a display fails with this exception.
         */
        override fun getDisplay(): Display =
            throw UnsupportedOperationException("no display")
        override fun getContentResolver(): ContentResolver? = null
        override fun getDeviceId(): Int = 0
        override fun createDeviceContext(deviceId: Int): Context = this
    }

    // The hidden IWifiP2pManager interface behind the "wifip2p" system service.
    private fun wifiP2pService(): Any? = try {
        val sm = Class.forName("android.os.ServiceManager")
        // An unregistered service gives a null binder. Any reflection failure also yields null,
        // which start() reports as unreachable.
        val binder = sm.getMethod("getService", String::class.java).invoke(null, "wifip2p") as IBinder?
        binder?.let {
            Class.forName("android.net.wifi.p2p.IWifiP2pManager\$Stub")
                .getMethod("asInterface", IBinder::class.java)
                .invoke(null, it)
        }
    } catch (_: Exception) {
        null
    }

    // --- Work -----------------------------------------------------------------

    private val upkeep: Runnable = object : Runnable {
        // Counts polls. It is never reset, so a later start() continues the count.
        private var tick = 0

        override fun run() {
            if (!running) return
            val m = manager ?: return
            val c = channel ?: return

            // Nobody has asked for the link for too long; shut down and end the process.
            if (System.currentTimeMillis() - lastCall > ORPHAN_TIMEOUT_MS) {
                stop()
                worker.quitSafely()
                // Killing the process ends any binder connection to this service. The calls above
                // it withdraw the advertisement and stop the looper first.
                Process.killProcess(Process.myPid())
                return
            }

            // 60000 / 5000 = 12, so ticks 0, 12, 24… are advertising rounds, one every 60 s.
            val every = tick % (ADVERTISE_EVERY_MS / POLL_MS) == 0
            if (every) {
                checkNobodyElseTookOver(m, c)
                if (running) advertise(m, c)
            }
            // Ask the system whether a group is formed; if not, restart discovery on advertising rounds.
            m.requestConnectionInfo(c) { info ->
                if (info != null && info.groupFormed) {
                    // The address prints as "null" if the system gives none. As group owner the
                    // source is not at the owner address, which is ours, but is a client.
                    val peer = if (info.isGroupOwner) clientAddress() else info.groupOwnerAddress?.hostAddress
                    // The state reads "formed <peer> <true|false>", where the last word tells
                    // whether this device owns the group.
                    linkState = "formed $peer ${info.isGroupOwner}"
                } else {
                    linkState = "idle"
                    if (every) runCatching { m.discoverPeers(c, null) }
                }
            }
            // The counter advances on every completed poll, advertising or not.
            tick++
            handler.postDelayed(this, POLL_MS.toLong())
        }
    }

    /** A client's address in the neighbour table (IP, type, flags, MAC, mask, device) on a p2p interface, or null. */
    private fun clientAddress(): String? = runCatching {
        // The header row is dropped and each row is split on whitespace. Column 5 names the
        // interface, column 2 holds the flags, and rows flagged 0x0 are skipped. The first
        // matching row's IP is returned.
        File("/proc/net/arp").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size >= 6 && it[5].startsWith("p2p") && it[2] != "0x0" }?.get(0)
    }.getOrNull()

    /**
     * On success, lastError is cleared and later takeover checks are enabled. On failure, the
     * reason is kept for link() to report.
     */
    private fun advertise(mgr: WifiP2pManager, ch: WifiP2pManager.Channel) {
        // Advertise this device as a primary sink on the requested control port.
        val info = WifiP2pWfdInfo().apply {
            setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK)
            isEnabled = true
            isSessionAvailable = true
            // The qualified this is needed because the apply receiver has its own controlPort
            // property.
            controlPort = this@WfdPrivilegedService.controlPort
            maxThroughput = MAX_THROUGHPUT_MBPS
            setContentProtectionSupported(false)
        }
        mgr.setWfdInfo(ch, info, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { lastError = null; advertisedAtLeastOnce = true }
            override fun onFailure(reason: Int) {
                lastError = "the system refused the wireless display advertisement (reason $reason)"
            }
        })
    }

    /**
     * The device info arrives asynchronously on the worker looper, so any takeover takes effect
     * after the current upkeep run has finished.
     */
    private fun checkNobodyElseTookOver(mgr: WifiP2pManager, ch: WifiP2pManager.Channel) {
        if (!advertisedAtLeastOnce) return // nothing of ours to lose yet
        mgr.requestDeviceInfo(ch) { dev ->
            // wfdInfo is read reflectively; an unreadable value is treated as unknown.
            val wfd: WifiP2pWfdInfo? = try {
                dev?.javaClass?.getField("wfdInfo")?.get(dev) as? WifiP2pWfdInfo
            } catch (_: Throwable) {
                null
            }
            // A missing or unreadable wfdInfo counts as unknown, not as a takeover.
            val takenOver = wfd != null &&
                (!wfd.isEnabled ||
                    wfd.deviceType != WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK)
            if (takenOver) {
                linkState = "taken-over"
                // Only polling ends here. The channel stays open and whatever advertisement the
                // other party set is left in place.
                running = false
                handler.removeCallbacks(upkeep)
            }
        }
    }
}
