/*
 * Runs push-to-talk between devices of one group over TCP, and finds peers three ways: NSD
 * browsing fills discovered, the manual address list fills probed, and the bridge channel adds its
 * own peers. publish merges all three into the peers flow. reconfigure decides whether the
 * foreground service should run, and that service calls startReceiving. startReceiving opens the
 * server, advertises it over NSD and schedules probe rounds. Each TCP connection carries one
 * encrypted request frame and one reply frame. send delivers recordings over the LAN or the
 * bridge, while accept stores incoming audio, hands it to IntercomPlayer and prunes old messages.
 */
package net.ixlavex.mytools.intercom

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.DebugLog
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.location.Locations
import net.ixlavex.mytools.sync.Sync
import org.json.JSONObject

/**
 * Зливає записи одного пристрою з різних транспортів в один рядок списку: коли онлайн обидва — береться локальний
 * (з позначкою bridge, якщо хоч один із них бриджем), інакше — той, що онлайн. Результат відсортований за іменем.
 */
fun mergePeers(all: Collection<Peer>): List<Peer> = all
    .fold(mutableMapOf<String, Peer>()) { seen, p ->
        val ex = seen[p.key]
        // Entries are keyed by Peer.key, so the same device seen on the LAN and on the bridge
        // collapses into one. Example: an online LAN entry with bridge=false and an online bridge
        // entry with the same key give the LAN entry with alsoBridge=true.
        seen[p.key] = when {
            ex == null -> p
            ex.online && p.online -> {
                // When both entries are bridged, this picks the later one, p, and it is returned
                // unchanged.
                val local = if (!ex.bridge) ex else p
                val bridged = ex.bridge || p.bridge
                // A bridged choice is kept as is; otherwise it gets the alsoBridge mark if either
                // side had the bridge.
                if (local.bridge) local else local.copy(alsoBridge = bridged)
            }
            // Offline never replaces online, whatever order the sources arrive in.
            ex.online && !p.online -> ex
            !ex.online && p.online -> p
            else -> ex
        }
        // The fold returns the same mutable map to every step, so it acts as an accumulator keyed
        // by Peer.key.
        seen
    }
    .values
    .sortedBy { it.name.lowercase() }    // стабільний алфавітний порядок — не стрибає при оновленні

/**
 * Push-to-talk between the devices of one intercom group: a TCP server with one encrypted exchange
 * per connection, NSD discovery (`n`, `i`, `g` attributes), manual peers probed with `hello`, and
 * the bridge channel for devices outside the local network. Built like [net.ixlavex.mytools.sync.Sync].
 */
object Intercom {
    private const val TAG = "MyToolsIntercom"
    private const val SERVICE_TYPE = "_mytools-ic._tcp."
    const val DEFAULT_PORT = 47600
    /**
     * This is an upper bound on the encrypted frame length that readFrame accepts, checked before
     * the buffer is allocated.
     */
    private const val MAX_FRAME = 4 * 1024 * 1024
    /** Stored messages kept; older ones are pruned with their files. */
    private const val KEEP_MESSAGES = 200

    /** IntercomMessage.direction values. */
    const val RECEIVED = "received"
    const val SENT = "sent"

    /**
     * Set by reconfigure, startReceiving, acquireDiscovery and send. Code that reads it, such as
     * messageFile, needs one of them to have run first.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var appCtx: Context

    @Volatile var ownServiceName: String? = null
    /**
     * Entries are keyed by NSD service name and are removed together with the other bookkeeping
     * when probe drops a lost service.
     */
    val announcedAt: MutableMap<String, Long> = ConcurrentHashMap()
    /**
     * Holds NSD service names reported lost. handleResolved takes a name back out when it resolves
     * again, and probe drops a listed peer at its first failed hello.
     */
    val goneNames: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Keyed by NSD service name, so one device may appear under several names until mergePeers
     * collapses them by key.
     */
    val discovered: MutableMap<String, Peer> = ConcurrentHashMap()
    /**
     * Keyed by the manual address string exactly as stored in Prefs.intercomManual.
     */
    private val probed: MutableMap<String, Peer> = ConcurrentHashMap()
    /**
     * Counts consecutive failed hellos per service name and is reset on any success.
     */
    private val failures: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * Holds a per-service value merged on each probe round, used only in the failure log line.
     */
    private val probes: MutableMap<String, Int> = ConcurrentHashMap()

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers

    private var server: ServerSocket? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var browse: BrowseListener? = null
    /**
     * Reference count of acquireDiscovery holders. Only the first acquire starts browsing, and
     * only the last release stops it.
     */
    private var discoveryUsers = 0
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Shared by connection handlers, probe rounds, sends and database renames, so none of them run
     * on the caller's thread.
     */
    private val pool = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /**
     * When port 47600 was taken, this reports the ephemeral port the server actually bound.
     */
    val listeningPort: Int get() = server?.localPort ?: DEFAULT_PORT

    /**
     * Its peers are merged in publish, and its usable flag gates the bridge fallback in send.
     */
    val bridgeChannel = Bridge.Channel(
        name = "intercom",
        crypto = IntercomCrypto,
        url = BridgeUrl,
        token = BridgeToken,
        switchedOn = BridgeOn,
        listening = BridgeWanted,
        notListeningRes = R.string.intercom_not_listening,
        deviceName = IntercomName,
        onMessage = BridgeMessageHandler,
        onPeerOnline = PublishOnBridgeChange,
    )

    init { Bridge.register(bridgeChannel) }

    /**
     * header is the decoded JSON, and payload holds the bytes that follow it in the plaintext.
     */
    class Packet(val header: JSONObject, val payload: ByteArray)

    private fun log(msg: String) {
        if (!Prefs.diagnosticLogging) return
        Log.i(TAG, msg)
        DebugLog.add('I', TAG, msg)
    }

    // ---- settings and service -----------------------------------------------------------------

    /** Applies the settings: keys, the foreground service (started only here), bridge, peers. */
    fun reconfigure(ctx: Context) {
        appCtx = ctx.applicationContext
        IntercomCrypto.configure(Prefs.intercomGroup)
        SyncCrypto.configure(Prefs.syncGroup)
        // The service is needed for any one of three features: intercom receiving with a group,
        // sync with a group, or location.
        val needed = (Prefs.intercomGroup != null && Prefs.intercomReceive) ||
            (Prefs.syncGroup != null && Prefs.syncEnabled) || Locations.wantsService
        val service = Intent(appCtx, IntercomService::class.java)
        // Here the service is already up, so only the server and Sync are restarted; onCreate
        // won't run again to pick up new keys.
        if (needed && IntercomService.running) {
            // A new password or switch applies to the running server and Sync.
            stopReceiving(); startReceiving(appCtx)
            Sync.stop(); Sync.start(appCtx)
        } else if (needed) {
            // Refused while the app is in the background; the next reconfigure from the app starts it.
            try { ContextCompat.startForegroundService(appCtx, service) } catch (_: Exception) {}
        } else if (IntercomService.running) {
            appCtx.stopService(service)
        }
        // These run on every call, whichever branch was taken, so the notification text and the
        // peer list reflect the new settings.
        Bridge.refreshAsync()
        IntercomService.updateNotification(appCtx)
        publish()
        probeNow()
    }

    @Synchronized
    fun startReceiving(ctx: Context) {
        appCtx = ctx.applicationContext
        // Repeated calls while a server exists do nothing, so both reconfigure and the service's
        // onCreate can call this.
        if (server != null) return
        if (!IntercomCrypto.configured) IntercomCrypto.configure(Prefs.intercomGroup)
        // Without a configured group key, nothing is opened, advertised or scheduled.
        if (!IntercomCrypto.configured) return
        // If 47600 is busy, the server binds an ephemeral port. NSD advertises the real port, but
        // manual peers would need to know it.
        val srv = try {
            ServerSocket(DEFAULT_PORT)
        } catch (_: Exception) {
            ServerSocket(0)
        }
        server = srv
        Thread {
            // accept throws once stopReceiving closes the socket, which ends this loop.
            while (!srv.isClosed) {
                try {
                    val client = srv.accept()
                    pool.execute { handle(client) }
                } catch (_: Exception) { break }
            }
        }.start()
        val info = NsdServiceInfo().apply {
            // Each of these attributes is read back by handleResolved on other devices: g must
            // equal their group tag, i becomes the peer id and n its name.
            serviceName = "MyTools-ic-" + FirstEight(Prefs.intercomId)
            serviceType = SERVICE_TYPE
            port = srv.localPort
            setAttribute("n", Prefs.intercomName)
            setAttribute("i", Prefs.intercomId)
            setAttribute("g", IntercomCrypto.groupTag)
        }
        val reg = RegistrationWatcher()
        registration = reg
        try {
            appCtx.getSystemService(NsdManager::class.java).registerService(info, NsdManager.PROTOCOL_DNS_SD, reg)
        } catch (_: Exception) {}
        // The first round runs at once. Each later round starts 120 s after the previous one
        // finishes, and since probe joins all its threads, a slow round delays the next.
        scheduler = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleWithFixedDelay({ probe() }, 0, 120, TimeUnit.SECONDS)
        }
    }

    @Synchronized
    fun stopReceiving() {
        // Closing the socket also ends the accept thread started in startReceiving.
        try { server?.close() } catch (_: Exception) {}
        server = null
        registration?.let { reg ->
            try { appCtx.getSystemService(NsdManager::class.java).unregisterService(reg) } catch (_: Exception) {}
        }
        registration = null
        // shutdownNow interrupts a probe round that is running.
        scheduler?.shutdownNow()
        scheduler = null
        ownServiceName = null
    }

    // ---- discovery and probing ----------------------------------------------------------------

    /** Discovery runs while at least one screen or the toolbar holds it. */
    @Synchronized
    fun acquireDiscovery(ctx: Context) {
        appCtx = ctx.applicationContext
        if (!IntercomCrypto.configured) IntercomCrypto.configure(Prefs.intercomGroup)
        // The post-increment means only the call that finds the count at zero starts browsing.
        if (discoveryUsers++ > 0) return
        val listener = BrowseListener()
        browse = listener
        try {
            appCtx.getSystemService(NsdManager::class.java)
                .discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {}
        // Manual addresses are probed at once, without waiting for the scheduler.
        probeNow()
    }

    @Synchronized
    fun releaseDiscovery() {
        // This guards against releasing more times than acquiring; the count never goes below
        // zero.
        if (discoveryUsers == 0 || --discoveryUsers > 0) return
        browse?.let { try { appCtx.getSystemService(NsdManager::class.java).stopServiceDiscovery(it) } catch (_: Exception) {} }
        browse = null
    }

    private fun NsdServiceInfo.attr(name: String): String? =
        attributes[name]?.let { String(it, Charsets.UTF_8) }

    fun handleResolved(info: NsdServiceInfo) {
        // An empty group tag means no group is set, and then every service is ignored.
        if (IntercomCrypto.groupTag.isEmpty() || info.attr("g") != IntercomCrypto.groupTag) return
        val id = info.attr("i") ?: return
        // Our own advertisement also resolves here and is skipped by id.
        if (id == Prefs.intercomId) return
        // On API 34 and later, an IPv4 address is preferred and any address is used otherwise;
        // older versions use the single host.
        val host = (if (Build.VERSION.SDK_INT >= 34)
            info.hostAddresses.firstOrNull { it is Inet4Address } ?: info.hostAddresses.firstOrNull()
        else @Suppress("DEPRECATION") info.host) ?: return
        val name = info.attr("n") ?: info.serviceName
        // Key and id are both the advertised id, so mergePeers can join this entry with probed or
        // bridge entries for the same device.
        discovered[info.serviceName] = Peer(id, id, name, host.hostAddress ?: return, info.port, online = true, manual = false)
        goneNames.remove(info.serviceName)
        // The database rename runs on the pool, off the NSD callback thread.
        pool.execute { Logger.dao.renameDevice(id, name) }
        publish()
    }

    fun publish() {
        val all = mergePeers(discovered.values + probed.values + bridgeChannel.peers.list())
        // Logged only when the merged list differs, since probe rounds republish an unchanged list
        // often.
        if (all != _peers.value) log("peers: " + all.joinToString { "${PeerName(it)} (${PeerKey(it)}) ${PeerLabel(it)}" })
        _peers.value = all
        Locations.noteDevices(all, Sync.peers.value)
    }

    fun probeNow() {
        pool.execute { probe() }
    }

    /** One probe round: `hello` to every manual address and every discovered peer. */
    private fun probe() {
        val manual = Prefs.intercomManual
        manual.forEach { addr ->
            val host = addr.substringBeforeLast(':')
            // A port that is not a number never answers: the address is listed offline.
            val port = addr.substringAfterLast(':').toIntOrNull()
            val resp = port?.let { exchange(host, it, JSONObject().put("t", "hello")) }
            // An empty id in the reply is treated as no id.
            val id = resp?.header?.optString("id").takeIf { !it.isNullOrEmpty() }
            // An address that answers with our own id is skipped, so the device never lists
            // itself.
            if (id == Prefs.intercomId) return@forEach
            // A reply without an id makes the address string the key; with an id, the device can
            // merge with its NSD or bridge entry.
            probed[addr] = if (resp != null) {
                val name = resp.header.optString("name", addr)
                if (id != null) Logger.dao.renameDevice(id, name)
                Peer(id ?: addr, id, name, host, port ?: 0, online = true, manual = true)
            } else {
                // On failure, the last known entry keeps its name and id and is only marked
                // offline; a never-reached address gets a placeholder keyed by the address.
                probed[addr]?.copy(online = false) ?: Peer(addr, null, addr, host, port ?: 0, online = false, manual = true)
            }
        }
        // Addresses removed from settings disappear from the list on the next round.
        probed.keys.filter { it !in manual }.forEach { probed.remove(it) }
        // Each discovered peer is probed on its own thread and all are joined, so a round lasts
        // about as long as the slowest hello: up to 3 s to connect plus 15 s to read.
        discovered.entries.toList().map { (name, peer) ->
            Thread {
                val round = probes.merge(name, 1, probeSum)
                val resp = exchange(peer.host, peer.port, JSONObject().put("t", "hello"))
                val same = SameAddress(peer)
                if (resp != null) {
                    failures.remove(name)
                    // computeIfPresent does nothing if the entry was removed meanwhile, so a
                    // dropped peer is not recreated.
                    discovered.computeIfPresent(name, RenamePeer(same, resp.header.optString("name").ifEmpty { peer.name }))
                } else {
                    val failed = failures.merge(name, 1, failureSum)
                    log("probe $round of $name failed ($failed in a row)")
                    // A service reported lost and now silent is dropped; others only go offline.
                    if (name in goneNames) {
                        discovered.computeIfPresent(name, RemovePeer(same))
                        goneNames.remove(name); failures.remove(name); probes.remove(name); announcedAt.remove(name)
                    } else discovered.computeIfPresent(name, SetOffline(same))
                }
            }.also { it.start() }
        }.forEach { it.join() }
        // Runs after every probe thread has joined, so the list is published once per round.
        publish()
    }

    private fun markOffline(peer: Peer) {
        // Only the first match per map is changed, and matches go by merged key, not by map key.
        discovered.entries.find { it.value.key == peer.key }?.let { discovered[it.key] = it.value.copy(online = false) }
        probed.entries.find { it.value.key == peer.key }?.let { probed[it.key] = it.value.copy(online = false) }
        publish()
    }

    // ---- wire ---------------------------------------------------------------------------------

    private fun writeFrame(out: DataOutputStream, header: JSONObject, payload: ByteArray = ByteArray(0)): Boolean {
        // Frame layout: a 4-byte big-endian length, then the encrypted packed header and payload.
        // It returns false when encryption yields null, and nothing is written then.
        val enc = IntercomCrypto.encrypt(Bridge.pack(header, payload)) ?: return false
        out.writeInt(enc.size)
        out.write(enc)
        out.flush()
        return true
    }

    private fun readFrame(input: DataInputStream): Packet? {
        val len = input.readInt()
        // Lengths outside 28..MAX_FRAME are rejected before allocation, so a bad length can't
        // demand a huge buffer.
        if (len < 28 || len > MAX_FRAME) return null
        // A frame that fails to decrypt is treated like no frame.
        val plain = IntercomCrypto.decrypt(ByteArray(len).also { input.readFully(it) }) ?: return null
        return try {
            val d = DataInputStream(ByteArrayInputStream(plain))
            // The plaintext starts with an unsigned 16-bit header length, then the UTF-8 JSON
            // header, then the payload. Example: a 20-byte header puts the payload at offset 22.
            val h = ByteArray(d.readUnsignedShort()).also { d.readFully(it) }
            Packet(JSONObject(String(h, Charsets.UTF_8)), plain.copyOfRange(2 + h.size, plain.size))
        } catch (_: Exception) { null }
    }

    /**
     * Any connect, timeout, I/O or parse error gives null, and callers treat null as the peer
     * being unreachable.
     */
    private fun exchange(host: String, port: Int, header: JSONObject, payload: ByteArray = ByteArray(0)): Packet? = try {
        Socket().use { sock ->
            sock.connect(InetSocketAddress(host, port), 3000)
            // The 15 s read timeout bounds the wait for the single reply frame.
            sock.soTimeout = 15000
            // The return inside the inline use block leaves exchange with null and still closes
            // the socket.
            if (!writeFrame(DataOutputStream(sock.getOutputStream()), header, payload)) return null
            readFrame(DataInputStream(sock.getInputStream()))
        }
    } catch (_: Exception) { null }

    fun sendRaw(host: String, port: Int, header: JSONObject): Boolean =
        exchange(host, port, header)?.header?.optString("t") == "ok"

    private fun handle(client: Socket) {
        client.use { sock ->
            sock.soTimeout = 15000
            // A frame that is unreadable or fails to decrypt closes the connection without any
            // reply.
            val packet = try { readFrame(DataInputStream(sock.getInputStream())) } catch (_: Exception) { null } ?: return
            val out = DataOutputStream(sock.getOutputStream())
            val ok = JSONObject().put("t", "ok")
            when (packet.header.optString("t")) {
                "hello" -> writeFrame(out, ok.put("name", Prefs.intercomName).put("id", Prefs.intercomId))
                "audio" -> if (Prefs.intercomReceive) {
                    // The ok is written before accept runs, and accept queues playback without
                    // waiting for it; 86,400,000 ms is 24 h.
                    writeFrame(out, ok)
                    accept(packet, 86_400_000L)
                } else writeFrame(out, JSONObject().put("t", "err"))
                "locreq", "locset", "locwho", "loc", "ring", "locinfo", "locstop", "locrelay" -> {
                    Locations.handle(packet.header)
                    writeFrame(out, ok)
                }
                else -> writeFrame(out, JSONObject().put("t", "err"))
            }
        }
    }

    // ---- messages -----------------------------------------------------------------------------

    private fun messageFile(prefix: String): File =
        File(appCtx.filesDir, "intercom").also { it.mkdirs() }
            .let { File(it, "$prefix-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}.mp3") }

    /** Stores a received message and plays it; messages older than [maxAgeMs] are dropped. */
    fun accept(p: Packet, maxAgeMs: Long) {
        // A missing ts counts as now. Example: a message stamped 25 h ago with maxAgeMs of 24 h is
        // dropped unstored.
        val ts = p.header.optLong("ts", System.currentTimeMillis())
        if (System.currentTimeMillis() - ts > maxAgeMs || p.payload.isEmpty()) return
        val fromId = p.header.optString("fromId")
        val file = messageFile("in").also { it.writeBytes(p.payload) }
        val row = Logger.dao.insertMessage(IntercomMessage(
            peerKey = fromId, peerName = p.header.optString("from", fromId), direction = RECEIVED,
            ts = ts, durationMs = p.header.optLong("dur"), audioPath = file.absolutePath,
        ))
        // Pruning runs after the insert, so the new row counts toward KEEP_MESSAGES.
        prune()
        IntercomPlayer.enqueue(appCtx, file.absolutePath, announce = true, onPlayed = AcceptDeleteReceived(row, file))
    }

    private fun prune() {
        // Rows returned by overflowMessages are deleted together with their audio files.
        Logger.dao.overflowMessages(KEEP_MESSAGES).forEach {
            Logger.dao.deleteMessage(it.id)
            File(it.audioPath).delete()
        }
    }

    /**
     * Sends a recording to each peer, on the LAN when it has an address there, else (or when that
     * fails) through the bridge. [onDone] gets peer key → reached, once, on the main thread.
     */
    fun send(ctx: Context, to: List<Peer>, file: File, durationMs: Int, onDone: (Map<String, Boolean>) -> Unit) {
        appCtx = ctx.applicationContext
        pool.execute {
            val results = HashMap<String, Boolean>()
            try {
                val bytes = file.readBytes()
                val ts = System.currentTimeMillis()
                // A fresh header is built for each attempt, and ts is shared so every copy of one
                // recording carries the same time.
                fun header() = JSONObject().put("t", "audio").put("fromId", Prefs.intercomId)
                    .put("from", Prefs.intercomName).put("ts", ts).put("dur", durationMs)
                for (peer in to) {
                    // The LAN is tried only for non-bridge peers with a real port; a manual
                    // address without a numeric port has port 0 and skips it.
                    var ok = !peer.bridge && peer.port > 0 &&
                        exchange(peer.host, peer.port, header(), bytes)?.header?.optString("t") == "ok"
                    // A LAN failure marks the peer offline at once, without waiting for the next
                    // probe.
                    if (!ok && !peer.bridge) markOffline(peer)
                    // The bridge needs the peer's id as recipient, so manual peers that never
                    // reported an id can't use it.
                    if (!ok && peer.id != null && bridgeChannel.usable && (peer.bridge || peer.alsoBridge))
                        ok = Bridge.post(bridgeChannel, header(), bytes, to = listOf(peer.id))
                    results[peer.key] = ok
                    // A copy is kept for each peer reached, because the recording itself is
                    // deleted in finally.
                    if (ok && !Prefs.intercomAutoDeleteSent) {
                        val kept = messageFile("out").also { file.copyTo(it, overwrite = true) }
                        Logger.dao.insertMessage(IntercomMessage(
                            peerKey = peer.key, peerName = peer.name, direction = SENT,
                            ts = ts, durationMs = durationMs.toLong(), audioPath = kept.absolutePath,
                        ))
                    }
                }
                prune()
            } catch (e: Exception) {
                log("send failed: ${e.javaClass.simpleName} ${e.message.orEmpty()}")
            } finally {
                file.delete()
                // onDone runs even after a failure, with whatever results were gathered.
                main.post { onDone(results) }
            }
        }
    }
}
