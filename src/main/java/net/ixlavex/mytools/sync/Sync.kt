/*
 * Keeps a shared board in step between devices of one sync group, directly over the LAN and
 * through a bridge channel. start opens a TCP server, registers and browses an NSD service and
 * schedules a periodic handshake loop; stop tears these down again but keeps the peer maps. Every
 * direct message is one request and one reply over a fresh socket. The message is a JSON header
 * plus a binary payload, encrypted by SyncCrypto and sent with a four-byte length. Peers come from
 * NSD resolution (discovered), manual addresses (probed) and the bridge, and publish merges them
 * into the peers flow. The synced set records peers whose snapshot exchange succeeded, so new or
 * returning peers get a catch-up.
 */
package net.ixlavex.mytools.sync

import android.annotation.SuppressLint
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.PowerManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Bridge
import net.ixlavex.mytools.intercom.Intercom
import net.ixlavex.mytools.intercom.Peer
import net.ixlavex.mytools.intercom.SyncCrypto
import net.ixlavex.mytools.intercom.mergePeers
import net.ixlavex.mytools.location.Locations
import org.json.JSONArray
import org.json.JSONObject

/**
 * LAN-Datenabgleich zwischen MyTools-Geräten derselben Sync-Gruppe über den
 * NSD-Dienst `_mytools-sn._tcp.`, manuelle Adressen und optional eine Bridge.
 */
object Sync {
    /**
     * Only services registered with exactly this type are seen by discovery.
     */
    private const val SERVICE_TYPE = "_mytools-sn._tcp."
    /**
     * Preferred port; start falls back to a free port when this one is taken, so peers must use
     * the port from NSD or the manual entry.
     */
    const val DEFAULT_PORT = 47601
    /**
     * Upper bound, 4 MiB, on a frame's declared length; readFrame checks it before allocating the
     * buffer.
     */
    private const val MAX_FRAME = 4 * 1024 * 1024

    /**
     * Set in start to the application context and used for NsdManager and PowerManager lookups;
     * reading it before start throws because it is lateinit.
     */
    @SuppressLint("StaticFieldLeak")
    internal lateinit var appCtx: Context

    // ---- Freigabe --------------------------------------------------------
    /** Feature eingeschaltet UND Gruppe hat einen Schlüssel. */
    val enabled: Boolean get() = Prefs.syncEnabled && crypto.configured
    /**
     * Requires both the running flag and enabled, so broadcast and refreshNow stop once the
     * feature is switched off, even while the server still runs.
     */
    val active: Boolean get() = _running && enabled
    /**
     * Falls back to DEFAULT_PORT while no server socket is open.
     */
    val listeningPort: Int get() = server?.localPort ?: DEFAULT_PORT

    // ---- Peers -----------------------------------------------------------
    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers
    /**
     * Keyed by NSD service name; lost or unreachable services are flipped to offline, not removed.
     */
    internal val discovered: MutableMap<String, Peer> = ConcurrentHashMap()
    /**
     * Keyed by the manual address string; refreshPeers drops addresses no longer listed in the
     * preferences.
     */
    private val probed: MutableMap<String, Peer> = ConcurrentHashMap()
    /**
     * Keys of peers whose snapshot exchange succeeded in their current online period; removing a
     * key makes the next refresh run catchUpWith for that peer again.
     */
    internal val synced: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // ---- Dienst-Zustand --------------------------------------------------
    @Volatile private var _running = false
    private var server: ServerSocket? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Counts scheduled rounds; rounds 3, 6, 9 and so on are full syncs.
     */
    private var tick = 0
    /**
     * Taken from the registration callback, since NSD may rename the service on a clash; discovery
     * compares against it to skip its own advertisement.
     */
    internal var ownServiceName: String? = null
    /**
     * Shared by incoming connection handlers, catch-ups, broadcasts and refreshNow.
     */
    private val pool = Executors.newCachedThreadPool()
    private val crypto get() = SyncCrypto

    // ---- Bridge-Kanal (server-vermittelt) --------------------------------
    val bridgeChannel = Bridge.Channel(
        name = "sync",
        crypto = SyncCrypto,
        url = { Prefs.syncBridgeUrl },
        token = { Prefs.syncBridgeToken },
        switchedOn = { Prefs.syncBridgeOn },
        listening = { Prefs.syncEnabled || Locations.wantsBridge },
        notListeningRes = R.string.sync_bridge_not_syncing,
        deviceName = { Prefs.syncName },
        onMessage = ::handleBridge,
        onPeerOnline = ::bridgePeerOnline,
    )

    /**
     * Registering in init makes the bridge channel exist as soon as Sync is first used, before
     * start.
     */
    init { Bridge.register(bridgeChannel) }

    private fun handleBridge(m: Bridge.Message) {
        when (m.header.optString("t")) {
            // Standort-Nachrichten laufen auch bei ausgeschaltetem Sync.
            "locreq", "locset", "locwho", "loc", "ring", "locinfo", "locstop",
            "locrelay" -> {
                Locations.handle(m.header, viaSync = true)
                return
            }
        }
        // Board traffic from the bridge is dropped unless sync is enabled in the preferences.
        if (!Prefs.syncEnabled) return
        when (m.header.optString("t")) {
            "events" -> {
                val arr = JSONArray(String(m.payload, Charsets.UTF_8))
                Board.applyEvents(List(arr.length()) { arr.getJSONObject(it) })
            }
            "snapshot" -> {
                Board.mergeSnapshot(JSONArray(String(m.payload, Charsets.UTF_8)))
                // "r" marks a reply. optInt defaults to 0, so only an opening snapshot is
                // answered, to its sender alone and with r=1, which stops the exchange after one
                // round trip.
                if (m.header.optInt("r") != 1) {
                    Bridge.post(
                        bridgeChannel,
                        JSONObject().put("t", "snapshot").put("r", 1),
                        Board.snapshot().toString().toByteArray(Charsets.UTF_8),
                        to = listOf(m.header.optString("fromId")),
                    )
                }
            }
        }
    }

    /** Der mit der kleineren Gerätekennung schickt seinen Stand, der andere
     *  antwortet mit seinem. */
    private fun bridgePeerOnline(id: String) {
        // Runs even with sync off, so bridge peers show up in peers.
        publish()
        // Plain string order decides who opens: with ids "a1" and "b2" only "a1" posts, and "b2"
        // answers through the r=0 branch of handleBridge.
        if (Prefs.syncEnabled && Prefs.intercomId < id) {
            Bridge.post(
                bridgeChannel,
                JSONObject().put("t", "snapshot").put("r", 0),
                Board.snapshot().toString().toByteArray(Charsets.UTF_8),
                to = listOf(id),
            )
        }
    }

    // ---- Dienst ----------------------------------------------------------
    @Synchronized
    fun start(ctx: Context) {
        // Stored even when already running, so stop and handlers use the latest context.
        appCtx = ctx.applicationContext
        if (_running) return
        // The group key is configured lazily from the stored group; if crypto is still
        // unconfigured, enabled is false and nothing is opened.
        if (!crypto.configured) crypto.configure(Prefs.syncGroup)
        if (!enabled) return
        // ServerSocket(0) lets the system pick a port, and that port is what the NSD record
        // advertises.
        val srv = try {
            ServerSocket(DEFAULT_PORT)
        } catch (_: Exception) {
            ServerSocket(0) // Fallback: freier Port
        }
        server = srv
        _running = true
        // Accept loop: stop closes the socket, accept then throws and the loop ends; each
        // connection is handled on the pool.
        Thread {
            while (!srv.isClosed) {
                try {
                    val client = srv.accept()
                    pool.execute { handle(client) }
                } catch (_: Exception) { break }
            }
        }.start()

        val nsd = appCtx.getSystemService(NsdManager::class.java)
        val info = NsdServiceInfo().apply {
            // The service name carries only the first eight characters of the device id; the full
            // id travels in attribute "i".
            serviceName = "MyTools-sn-" + Prefs.intercomId.take(8)
            serviceType = SERVICE_TYPE
            port = srv.localPort
            // Name, Gerätekennung und Gruppen-Etikett als Attribute.
            setAttribute("n", Prefs.syncName)
            setAttribute("i", Prefs.intercomId)
            // The group tag lets receivers discard other groups' services before connecting (see
            // handleResolved).
            setAttribute("g", crypto.groupTag)
        }
        val reg = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                ownServiceName = serviceInfo.serviceName
            }
            override fun onRegistrationFailed(si: NsdServiceInfo, err: Int) {}
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
            override fun onUnregistrationFailed(si: NsdServiceInfo, err: Int) {}
        }
        registration = reg
        // Registration and discovery failures are swallowed; the server still serves manual peers.
        try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, reg) } catch (_: Exception) {}

        val discovery = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // Until registration completes ownServiceName is null; the id check in
                // handleResolved then filters this device.
                if (info.serviceName == ownServiceName) return
                NsdResolver.resolve(appCtx, info) { handleResolved(it) }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // A lost service stays listed as offline and leaves synced, so rediscovering it
                // triggers a fresh catch-up.
                discovered[info.serviceName]?.let { p ->
                    discovered[info.serviceName] = p.copy(online = false)
                    synced.remove(p.key)
                }
                publish()
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        discoveryListener = discovery
        try { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery) } catch (_: Exception) {}

        // Alle 2 min Handschlag mit allen Peers; jede dritte Runde ein
        // Vollabgleich mit Snapshot-Austausch.
        tick = 0
        // Delay 0 runs the first round at once with tick 1, not full. The fixed delay counts 120 s
        // from the end of each round, which can be long because refreshPeers waits for every
        // handshake.
        scheduler = Executors.newSingleThreadScheduledExecutor().also { s ->
            s.scheduleWithFixedDelay({ refreshPeers(fullSync = ++tick % 3 == 0) }, 0, 120, TimeUnit.SECONDS)
        }
    }

    @Synchronized
    fun stop() {
        // Returns early only when nothing is open.
        if (!_running && server == null) return
        _running = false
        // Closing the socket also ends the accept-loop thread.
        try { server?.close() } catch (_: Exception) {}
        server = null
        val nsd = appCtx.getSystemService(NsdManager::class.java)
        registration?.let { try { nsd.unregisterService(it) } catch (_: Exception) {} }
        registration = null
        discoveryListener?.let { try { nsd.stopServiceDiscovery(it) } catch (_: Exception) {} }
        discoveryListener = null
        // shutdownNow interrupts a refresh that is in progress.
        scheduler?.shutdownNow()
        scheduler = null
        ownServiceName = null
        // Clearing synced gives every peer a catch-up after the next start.
        synced.clear()
        // discovered/probed bleiben erhalten.
    }

    /**
     * Reads a TXT-record attribute as UTF-8, or null when it is absent.
     */
    private fun NsdServiceInfo.attr(name: String): String? =
        attributes[name]?.let { String(it, Charsets.UTF_8) }

    internal fun handleResolved(info: NsdServiceInfo) {
        // Without a group tag no service is accepted; otherwise the advertised tag must match
        // exactly.
        if (crypto.groupTag.isEmpty()) return
        if (info.attr("g") != crypto.groupTag) return
        val id = info.attr("i") ?: return
        if (id == Prefs.intercomId) return
        // From API 34 the first IPv4 address is preferred over any other; older versions use the
        // single deprecated host. No address drops the service.
        val host = (if (Build.VERSION.SDK_INT >= 34)
            info.hostAddresses.firstOrNull { it is Inet4Address } ?: info.hostAddresses.firstOrNull()
        else @Suppress("DEPRECATION") info.host) ?: return
        val peer = Peer(
            key = id,
            id = id,
            name = (info.attr("n") ?: info.serviceName),
            host = host.hostAddress ?: return,
            port = info.port,
            online = true,
            manual = false,
        )
        // Keyed by service name, replacing any earlier offline entry for it.
        discovered[info.serviceName] = peer
        Board.renameDevice(id, peer.name)
        publish()
        // add is false when the key is already there, so a peer is caught up once per online
        // period, on the pool rather than the NSD callback thread.
        if (synced.add(peer.key)) pool.execute { catchUpWith(peer) }
    }

    internal fun publish() {
        // Combines all three sources; Locations receives them together with the intercom peers.
        _peers.value = mergePeers(discovered.values + probed.values + bridgeChannel.peers.list())
        Locations.noteDevices(Intercom.peers.value, _peers.value)
    }

    // ---- Abgleich ---------------------------------------------------------
    fun refreshPeers(fullSync: Boolean = false) {
        // manuelle Peers: Handschlag an jede eingetragene Adresse.
        val manual = Prefs.syncManual
        manual.forEach { addr ->
            val host = addr.substringBeforeLast(':')
            val port = addr.substringAfterLast(':').toIntOrNull() ?: return@forEach
            val resp = exchange(host, port, JSONObject().put("t", "hello"))
            // A missing or empty id becomes null, and the peer is then keyed by its address.
            val id = resp?.header?.optString("id").takeIf { !it.isNullOrEmpty() }
            // An address that answers with this device's own id is not recorded.
            if (id == Prefs.intercomId) return@forEach
            val peer = if (resp != null) {
                if (id != null) Board.renameDevice(id, resp.header.optString("name", addr))
                Peer(id ?: addr, id, resp.header.optString("name", addr), host, port, online = true, manual = true)
            } else {
                // An unreachable address keeps its earlier name and id, marked offline; a new one
                // gets a placeholder named by the address.
                probed[addr]?.copy(online = false)
                    ?: Peer(addr, null, addr, host, port, online = false, manual = true)
            }
            probed[addr] = peer
        }
        // Drops entries whose address was removed from the preferences.
        probed.keys.filter { it !in manual }.forEach { probed.remove(it) }
        // Handschläge für alle entdeckten Peers
        val threads = discovered.entries.toList().map { (k, peer) ->
            Thread {
                val resp = exchange(peer.host, peer.port, JSONObject().put("t", "hello"))
                discovered[k] = if (resp != null) {
                    val name = resp.header.optString("name").ifEmpty { peer.name }
                    peer.id?.let { Board.renameDevice(it, name) }
                    peer.copy(online = true, name = name)
                } else {
                    // A failed handshake clears synced so the peer is caught up when it answers
                    // again.
                    synced.remove(peer.key); peer.copy(online = false)
                }
            }.also { it.start() }
        }
        threads.forEach { it.join() }
        publish()
        // Catch-ups run one after another on this thread: on a full sync for every online direct
        // peer, otherwise only for those not in synced; bridge peers sync through bridgePeerOnline
        // instead.
        _peers.value.filter { it.online && !it.bridge && (fullSync || it.key !in synced) }
            .forEach(::catchUpWith)
    }

    /**
     * Always a full sync, run on the pool.
     */
    fun refreshNow() { if (active) pool.execute { refreshPeers(fullSync = true) } }

    // ---- Wire ------------------------------------------------------------
    /** Headerlänge (2 Byte) + header(JSON) + payload (binärgetreu). */
    private fun pack(header: JSONObject, payload: ByteArray = ByteArray(0)): ByteArray {
        // The receiver reads the two-byte length back as 0 to 65535. Example: {"t":"ok"} is 10
        // bytes, packed as 00 0A, the 10 header bytes, then the payload.
        val h = header.toString().toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.writeShort(h.size)
        d.write(h)
        d.write(payload)
        return out.toByteArray()
    }

    private fun unpack(bytes: ByteArray): Packet? = try {
        val d = DataInputStream(ByteArrayInputStream(bytes))
        val len = d.readUnsignedShort()
        val h = ByteArray(len).also { d.readFully(it) }
        // The payload is everything after the two length bytes and the header; any malformed input
        // yields null.
        Packet(JSONObject(String(h, Charsets.UTF_8)), bytes.copyOfRange(len + 2, bytes.size))
    } catch (_: Exception) { null }

    private fun writeFrame(out: DataOutputStream, plain: ByteArray): Boolean {
        // If encryption fails, nothing is written and the caller gets false.
        val enc = crypto.encrypt(plain) ?: return false
        out.writeInt(enc.size)
        out.write(enc)
        out.flush()
        return true
    }

    private fun readFrame(input: DataInputStream): Packet? {
        val len = input.readInt()
        // Declared lengths under 28 or over MAX_FRAME return null before any body is read; failed
        // decryption returns null too.
        if (len < 28 || len > MAX_FRAME) return null
        val enc = ByteArray(len).also { input.readFully(it) }
        return unpack(crypto.decrypt(enc) ?: return null)
    }

    private class Packet(val header: JSONObject, val payload: ByteArray)

    /**
     * Each call opens its own connection with a 3 s connect and 15 s read timeout; any exception
     * or unreadable reply gives null, which callers treat as offline.
     */
    private fun exchange(host: String, port: Int, header: JSONObject, payload: ByteArray = ByteArray(0)): Packet? = try {
        Socket().use { sock ->
            sock.connect(InetSocketAddress(host, port), 3000)
            sock.soTimeout = 15000
            if (!writeFrame(DataOutputStream(sock.getOutputStream()), pack(header, payload))) return null
            readFrame(DataInputStream(sock.getInputStream()))
        }
    } catch (_: Exception) { null }

    // ---- Einzelnachricht -------------------------------------------------
    fun sendRaw(host: String, port: Int, header: JSONObject): Boolean =
        exchange(host, port, header)?.header?.optString("t") == "ok"

    // ---- Senden: Board-Ereignisse an alle Peers --------------------------
    /** Sendet an die Bridge und alle direkten Peers; wer nicht mit „ok"
     *  antwortet, gilt als offline. */
    fun broadcast(events: List<JSONObject>) {
        if (!active || events.isEmpty()) return
        val payloadBytes = JSONArray(events).toString().toByteArray(Charsets.UTF_8)
        // One post reaches every bridge peer; it is skipped when the channel is unusable or no
        // bridge peer is online.
        if (bridgeChannel.usable && bridgeChannel.peers.list().any { it.online }) {
            pool.execute {
                Bridge.post(bridgeChannel, JSONObject().put("t", "events"), payloadBytes)
            }
        }
        // direkte Peers (ohne Bridge)
        _peers.value.filter { !it.bridge }.forEach { peer ->
            pool.execute {
                // Every non-bridge peer is tried, including ones listed offline; any reply other
                // than "ok" drops it from synced and marks it offline.
                val resp = exchange(peer.host, peer.port, JSONObject().put("t", "events"), payloadBytes)
                if (resp?.header?.optString("t") != "ok") {
                    synced.remove(peer.key)
                    markOffline(peer)
                }
            }
        }
    }

    private fun markOffline(peer: Peer) {
        // Looks entries up by peer key, because the caller has only the Peer, not the map key.
        discovered.entries.find { it.value.key == peer.key }
            ?.let { discovered[it.key] = it.value.copy(online = false) }
        probed.entries.find { it.value.key == peer.key }
            ?.let { probed[it.key] = it.value.copy(online = false) }
        publish()
    }

    /** Snapshot senden, den des Peers zurückholen und mischen. Bei Erfolg gilt
     *  der Peer als abgeglichen, sonst wird er aus „synced" entfernt. */
    private fun catchUpWith(peer: Peer) {
        // Sends the own snapshot and receives the peer's in the reply; since both sides merge, one
        // exchange updates both.
        val resp = exchange(peer.host, peer.port,
            JSONObject().put("t", "snapshot"),
            Board.snapshot().toString().toByteArray(Charsets.UTF_8))
        if (resp?.header?.optString("t") == "ok") {
            synced.add(peer.key)
            // Merge errors are ignored; the peer stays in synced.
            try { Board.mergeSnapshot(JSONArray(String(resp.payload, Charsets.UTF_8))) } catch (_: Exception) {}
        } else {
            synced.remove(peer.key)
        }
    }

    // ---- empfangen --------------------------------------------------------
    private fun handle(client: Socket) {
        val pm = appCtx.getSystemService(PowerManager::class.java)
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mytools:sync-message")
        // The partial wake lock keeps the CPU awake while one message is handled; the finally
        // releases it, and the 30 s timeout bounds it otherwise.
        wl.acquire(30_000)
        try {
            client.use { sock ->
                sock.soTimeout = 15000
                val input = DataInputStream(sock.getInputStream())
                // An unreadable or undecryptable frame closes the connection without a reply, so
                // the sender's exchange returns null.
                val packet = readFrame(input) ?: return
                val out = DataOutputStream(sock.getOutputStream())
                // Known types reply "ok", with the hello reply also carrying the name and id that
                // refreshPeers reads; unknown types get "err", which callers treat as failure.
                when (packet.header.optString("t")) {
                    "hello" -> writeFrame(out, pack(
                        JSONObject().put("t", "ok")
                            .put("name", Prefs.syncName).put("id", Prefs.intercomId),
                    ))
                    "events" -> {
                        val arr = JSONArray(String(packet.payload, Charsets.UTF_8))
                        Board.applyEvents(List(arr.length()) { arr.getJSONObject(it) })
                        writeFrame(out, pack(JSONObject().put("t", "ok")))
                    }
                    "snapshot" -> {
                        // Merges first, so the snapshot sent back already contains the sender's
                        // state.
                        Board.mergeSnapshot(JSONArray(String(packet.payload, Charsets.UTF_8)))
                        writeFrame(out, pack(
                            JSONObject().put("t", "ok"),
                            Board.snapshot().toString().toByteArray(Charsets.UTF_8),
                        ))
                    }
                    "locreq", "locset", "locwho", "loc", "ring", "locinfo",
                    "locstop", "locrelay" -> {
                        Locations.handle(packet.header, viaSync = true)
                        writeFrame(out, pack(JSONObject().put("t", "ok")))
                    }
                    else -> writeFrame(out, pack(JSONObject().put("t", "err")))
                }
            }
        } finally {
            if (wl.isHeld) wl.release()
        }
    }
}
