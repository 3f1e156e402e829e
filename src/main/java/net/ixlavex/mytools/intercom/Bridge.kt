package net.ixlavex.mytools.intercom

import android.util.Base64
import android.util.Log

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import net.ixlavex.mytools.App
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.DebugLog
import net.ixlavex.mytools.data.Prefs

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The relay tunnel shared by several channels. Channels with the same server address and token
 * share one long-poll worker; every poll lists a `room:seq` cursor per channel. Messages are
 * encrypted per channel, and each channel periodically posts a small encrypted `hello` so peers
 * discover each other. A peer not heard from within [PEER_TTL_MS] counts as offline.
 */
object Bridge {
    /** The exact connected marker — never a translated text. */
    private const val CONNECTED = "<connected>"

    /** How often a channel repeats its hello while nothing else forces one. */
    private const val HELLO_EVERY_MS = 240000L

    /** A peer silent for longer than this is offline. */
    private const val PEER_TTL_MS = 540000L

    /** The server-side wait of one poll round, in seconds. */
    private const val WAIT_SECONDS = 20

    private val channels = ArrayList<Channel>()

    private val workers = ConcurrentHashMap<String, Worker>()

    /** Status per channel name, written by the poll workers. */
    private val _status = MutableStateFlow<Map<String, String>>(emptyMap())
    val status: StateFlow<Map<String, String>> = _status

    /** host → fingerprint of the certificate the system refused. */
    private val _untrusted = MutableStateFlow<Map<String, String>>(emptyMap())
    val untrusted: StateFlow<Map<String, String>> = _untrusted

    /** host → certificate fingerprint the user chose to trust. */
    private val _pins = MutableStateFlow(readPins())
    val pins: StateFlow<Map<String, String>> = _pins

    @Synchronized
    fun register(channel: Channel) {
        // A second channel with the same name is ignored; the first registration stays.
        if (channels.none { it.name == channel.name }) channels.add(channel)
    }

    /** What a channel says about itself, for the settings. */
    fun describe(c: Channel): String = when {
        // The first failing condition is the one reported, so the order matters.
        c.url().isBlank() -> App.str(R.string.bridge_no_address)
        !c.switchedOn() -> App.str(R.string.bridge_switched_off)
        !c.crypto.configured -> App.str(R.string.bridge_set_password_first)
        !c.listening() -> if (c.notListeningRes != 0) App.str(c.notListeningRes)
            else c.notListeningText
        else -> _status.value[c.name]?.let { if (it == CONNECTED) App.str(R.string.bridge_connected) else it }
            ?: App.str(R.string.bridge_connecting)
    }

    fun isConnected(c: Channel): Boolean =
        !c.url().isBlank() && c.switchedOn() && c.crypto.configured && c.listening() &&
            _status.value[c.name] == CONNECTED

    @Synchronized
    private fun setStatus(name: String, text: String?) {
        val current = _status.value
        // An unchanged status is neither logged nor emitted again.
        if (current[name] == text) return
        if (Prefs.diagnosticLogging) {
            val line = "$name: ${text ?: "stopped"}"
            Log.i("MyToolsBridge", line)
            DebugLog.add('I', "MyToolsBridge", line)
        }
        // Removing the entry makes describe show the connecting text again.
        _status.value = if (text == null) current - name else current + (name to text)
    }

    /** Starts, wakes or retires workers so that every active (server, token) pair has one. */
    @Synchronized
    fun refresh() {
        val active = channels.filter { it.usable && it.listening() }
        // A channel that no longer receives has no peers either.
        channels.filter { it !in active }.forEach { setStatus(it.name, null); it.peers.clear() }
        active.map { keyOf(it) }.distinct().forEach { key ->
            val alive = workers[key]
            // A worker that has ended, even if still listed, is replaced by a new one.
            if (alive != null && alive.isAlive) { alive.poke(); return@forEach }
            if (Prefs.diagnosticLogging) {
                val names = active.filter { keyOf(it) == key }.joinToString { it.name }
                val line = "worker started for $names"
                Log.i("MyToolsBridge", line)
                DebugLog.add('I', "MyToolsBridge", line)
            }
            Worker(key).also { it.start(); workers[key] = it }
        }
        // Workers whose key is no longer in use are woken so they can end themselves.
        val used = active.map { keyOf(it) }
        // These workers find no channel for their key on their next round and end.
        workers.values.filter { it.key !in used }.forEach { it.poke() }
    }

    fun refreshAsync() {
        Thread { refresh() }.start()
    }

    @Synchronized
    fun stopAll() {
        // A poke only cancels the current round. A worker ends when its next round finds no active
        // channel for its key.
        workers.values.forEach { it.poke() }
        channels.forEach { setStatus(it.name, null); it.peers.clear() }
    }

    /**
     * Address and token joined by a newline, so channels differing in either get separate workers.
     */
    private fun keyOf(c: Channel) = "${normalize(c.url())}\n${c.token()}"

    /** Normalize a bridge address: trimmed, and a missing scheme becomes https. */
    fun normalize(url: String): String {
        val s = url.trim()
        if (s.isEmpty()) return s
        return if ("://" in s) s else "https://$s"
    }

    /** The full endpoint URL for one query, appended with `?` or `&` as the address requires. */
    private fun endpoint(base: String, query: String): String {
        val b = normalize(base)
        return b + (if ('?' in base) "&" else "?") + query
    }

    // --- TLS with certificate pinning ------------------------------------------------------
    //
    // The system check always runs first. Only a certificate the system refuses is compared with
    // the fingerprint pinned for the host; a mismatch is refused and remembered in `untrusted`
    // so the settings can offer to pin it.

    private fun readPins(): Map<String, String> =
        Prefs.bridgePins.lines().mapNotNull { line ->
            val at = line.split('=', limit = 2)
            // Lines without '=' or with a blank host are skipped. limit = 2 keeps any '=' inside
            // the value.
            if (at.size == 2 && at[0].isNotBlank()) at[0] to at[1] else null
        }.toMap()

    private fun writePins(map: Map<String, String>) {
        // One host=fingerprint per line, the form readPins parses.
        Prefs.bridgePins = map.entries.joinToString("\n") { (host, pin) -> "$host=$pin" }
        _pins.value = map
    }

    /** The lower-case host part of a bridge address, or "" if it cannot be parsed. */
    fun hostOf(url: String): String = try {
        URL(normalize(url)).host.lowercase(Locale.ROOT)
    } catch (_: Exception) {
        ""
    }

    /** Pin the certificate that was just refused for a host. */
    fun trustRefused(host: String) {
        val cert = _untrusted.value[host] ?: return
        writePins(_pins.value + (host to cert))
        _untrusted.value = _untrusted.value - host
        // Refresh pokes live workers, so one waiting in backoff retries at once with the new pin.
        refreshAsync()
    }

    /** Forget a pin — the next refusal asks again. */
    fun forgetPin(host: String) {
        writePins(_pins.value - host)
        refreshAsync()
    }

    /** SHA-256 of the encoded certificate as lower-case hex. */
    internal fun fingerprint(cert: Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(cert.encoded)
            .joinToString("") { "%02x".format(it) }

    /** A fingerprint split into space-separated groups of 4 characters. */
    fun pretty(fp: String): String = fp.chunked(4).joinToString(" ")

    /**
     * Apply the pinning trust manager and host name check to a secured connection: the system
     * verdict first, and only a certificate that check refused is compared against the pin.
     */
    private fun secure(conn: HttpsURLConnection, host: String) {
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trusted certificates.
        tm.init(null as KeyStore?)
        val system = tm.trustManagers.filterIsInstance<X509TrustManager>().first()
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                system.checkClientTrusted(chain, authType)

            override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                try {
                    system.checkServerTrusted(chain, authType) // default checks stay in force
                    // Passing the system check drops any earlier refusal noted for this host.
                    _untrusted.value = _untrusted.value - host
                } catch (e: CertificateException) {
                    // The system refused; only the pinned certificate may go through.
                    val got = fingerprint(chain[0])
                    if (_pins.value[host] != got) {
                        _untrusted.value = _untrusted.value + (host to got)
                        throw CertificateException(App.str(R.string.bridge_cert_not_trusted, host), e)
                    }
                }
            }
        }
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(trust), null)
        conn.sslSocketFactory = ctx.socketFactory
        // A pinned certificate is accepted for the host it was pinned for even if the regular
        // name check fails.
        val regular = HttpsURLConnection.getDefaultHostnameVerifier()
        // The name check is only bypassed when a pin exists for the host and the presented leaf
        // certificate matches it.
        conn.hostnameVerifier = HostnameVerifier { name, session ->
            if (regular.verify(name, session)) true
            else _pins.value[host]?.let { pin ->
                session.peerCertificates.firstOrNull()?.let { fingerprint(it) == pin } ?: false
            } ?: false
        }
    }

    private fun open(url: String, token: String, readTimeoutMs: Int): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) {
            val host = url.substringAfter("://").substringBefore('/').substringBefore('?')
                .substringBefore(':').lowercase(Locale.ROOT)
            secure(conn, host)
        }
        conn.connectTimeout = 10000
        conn.readTimeout = readTimeoutMs
        // The token header is sent only when a token is set.
        if (token.isNotEmpty()) conn.setRequestProperty("X-Bridge-Token", token)
        conn.setRequestProperty("User-Agent", "MyTools/1.0.451249")
        return conn
    }

    /** The response body (or error body) as UTF-8 text, "" if there is none. */
    private fun readBody(conn: HttpURLConnection): String {
        // Non-2xx answers may have no error stream, which reads as "".
        val stream: InputStream? = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
    }

    /** Null if the address answers as a bridge, otherwise a message saying what is wrong. */
    fun check(url: String, token: String): String? = try {
        val conn = open(endpoint(url, "a=ping"), token, 10000)
        try {
            val body = readBody(conn)
            if (conn.responseCode == 403) App.str(R.string.bridge_token_not_accepted)
            else if (conn.responseCode in 200..299) {
                // Valid JSON without the bridge key, or a body that is not JSON (caught below),
                // counts as not a bridge.
                if (JSONObject(body).has("mytools_bridge")) null else App.str(R.string.bridge_not_a_bridge)
            } else App.str(R.string.bridge_server_answered, conn.responseCode)
        } finally { conn.disconnect() }
    } catch (e: Exception) {
        if (e is JSONException) App.str(R.string.bridge_not_a_bridge) else e.message ?: e.javaClass.simpleName
    }

    /** The bridge's protocol version, or null if unknown or unreachable. */
    fun version(url: String, token: String): Int? = try {
        val conn = open(endpoint(url, "a=ping"), token, 10000)
        try {
            // A missing, zero or negative version gives null.
            JSONObject(readBody(conn)).optInt("mytools_bridge", 0).takeIf { it > 0 }
        } finally { conn.disconnect() }
    } catch (_: Exception) {
        null
    }

    /** The messages currently stored in the room's slots; empty on any failure. */
    fun slots(channel: Channel): List<Message> {
        if (!channel.usable) return emptyList()
        return try {
            val conn = open(
                endpoint(channel.url(), "a=slots&room=${channel.crypto.roomId}"), channel.token(), 20000
            )
            try {
                if (conn.responseCode !in 200..299) return emptyList()
                val slots = JSONObject(readBody(conn)).getJSONArray("slots")
                (0 until slots.length()).mapNotNull { i ->
                    val bytes = try {
                        // Entries that fail to decode or decrypt are skipped one by one.
                        Base64.decode(slots.getJSONObject(i).getString("b"), 0)
                    } catch (_: Exception) { return@mapNotNull null }
                    channel.crypto.decrypt(bytes)?.let { unpack(it) }
                }
            } finally { conn.disconnect() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * A channel that participates: URL set, switched on, password set — and, for receiving,
     * `listening` as well.
     */
    class Channel(
        val name: String,
        val crypto: GroupCrypto,
        val url: () -> String,
        val token: () -> String,
        val switchedOn: () -> Boolean,
        /** A channel only receives on top of `switchedOn` if this is also true. */
        val listening: () -> Boolean,
        /** Fallback status text for "not receiving" when no string resource applies. */
        val notListeningText: String = "",
        /** Status string resource for "not receiving"; 0 means use [notListeningText]. */
        val notListeningRes: Int = 0,
        /** Our device name, filled into every hello — re-read at send time. */
        val deviceName: () -> String,
        /** Decrypted, parsed, not-our-own message. */
        val onMessage: (Message) -> Unit,
        /** Another device after a quiet spell. */
        val onPeerOnline: (String) -> Unit,
        val peers: Peers = Peers(),
    ) {
        /**
         * listening is not part of this; post needs only usable, while polling also needs
         * listening.
         */
        val usable: Boolean
            get() = switchedOn() && !url().isBlank() && crypto.configured && crypto.roomId.isNotEmpty()
    }

    /** Last heard time per sender. */
    class Peers {
        private class Seen(var name: String, var at: Long)
        private val seen = ConcurrentHashMap<String, Seen>()

        /** @return true if the sender was unknown or silent longer than [PEER_TTL_MS]. */
        fun hear(id: String, name: String?): Boolean {
            val now = System.currentTimeMillis()
            val old = seen[id]
            /**
             * 540 s is 2.25 hello intervals of 240 s, so one missed hello does not make a peer go
             * offline.
             */
            val back = old == null || now - old.at >= PEER_TTL_MS
            /**
             * A new peer without a name is listed under its id. Later empty names never overwrite
             * a known one.
             */
            if (old == null) seen[id] = Seen(name.orEmpty().ifEmpty { id }, now)
            else { old.at = now; if (!name.isNullOrEmpty()) old.name = name }
            return back
        }

        fun clear() = seen.clear()

        fun list(): List<Peer> {
            val now = System.currentTimeMillis()
            return seen.map { (id, s) ->
                Peer(id, id, s.name, "", 0, now - s.at < PEER_TTL_MS, false, true)
            }
        }
    }

    class Message(val header: JSONObject, val payload: ByteArray)

    private class Worker(val key: String) : Thread("mytools-bridge") {
        @Volatile private var conn: HttpURLConnection? = null
        private var lastHello = 0L

        /** Set by [poke]: the current round is cancelled by a settings change, not failed. */
        @Volatile private var restart = false

        /**
         * A daemon thread, so a running worker does not keep the process alive.
         */
        init { isDaemon = true }

        fun poke() {
            restart = true
            conn?.disconnect()
        }

        private fun mine() = synchronized(Bridge) {
            channels.filter { it.usable && it.listening() && keyOf(it) == key }
        }

        override fun run() {
            // Channels already greeted by this worker; the first hello asks peers to answer.
            val greeted = HashSet<String>()
            var backoff = 5_000L
            while (true) {
                restart = false
                // Checking and leaving the map under one lock, so refresh never pokes a worker that
                // is about to end.
                val mine = synchronized(Bridge) { mine().also { if (it.isEmpty()) workers.remove(key, this) } }
                if (mine.isEmpty()) {
                    if (Prefs.diagnosticLogging) {
                        Log.i("MyToolsBridge", "worker ended")
                        DebugLog.add('I', "MyToolsBridge", "worker ended")
                    }
                    // remove(key, this) above only removes the entry while it still maps to this
                    // worker, so a replacement that refresh put under the same key stays registered.
                    return
                }
                try {
                    // lastHello is shared by all channels of this worker, so once the interval
                    // passes, every channel with a non-negative cursor says hello again. Channels
                    // whose stored cursor is negative never send one.
                    val anHelloIsDue = mine.any { c ->
                        Prefs.bridgeSeq(c.name) >= 0L &&
                            (c.name !in greeted || System.currentTimeMillis() - lastHello > HELLO_EVERY_MS)
                    }
                    if (anHelloIsDue) {
                        val helloed = mine.filter { Prefs.bridgeSeq(it.name) >= 0L }

                        for (c in helloed) {
                            // r=1 asks peers to answer. Their answer carries r=0, so two devices
                            // do not keep answering each other.
                            val isFirst = c.name !in greeted
                            post(
                                c,
                                JSONObject().put("t", "hello").put("name", c.deviceName()).put("r", if (isFirst) 1 else 0)
                            )
                        }
                        lastHello = System.currentTimeMillis()
                        greeted += helloed.map { it.name }
                    }
                    // One roomId:seq pair per channel, comma separated, e.g. two rooms at cursors
                    // 40 and 7.
                    val rooms = mine.joinToString(",") { "${it.crypto.roomId}:${Prefs.bridgeSeq(it.name)}" }
                    // All channels here share one key (normalized address plus token), so the
                    // first channel's address and token stand for all of them.
                    val endpoint = endpoint(mine[0].url(), "a=poll&wait=$WAIT_SECONDS&rooms=$rooms")
                    // The read timeout is 35 s, which is 15 s above the 20 s the server may hold
                    // the poll, so a quiet round does not end as a timeout.
                    val open = open(endpoint, mine[0].token(), (WAIT_SECONDS + 15) * 1000)
                    // Kept so poke() on another thread can disconnect a poll that is blocked in
                    // its read.
                    conn = open
                    val resp = try {
                        if (open.responseCode == 403) throw IllegalStateException(App.str(R.string.bridge_token_not_accepted))
                        if (open.responseCode !in 200..299) throw IllegalStateException(App.str(R.string.bridge_server_answered, open.responseCode))
                        readBody(open)
                    } finally { open.disconnect(); conn = null }
                    val answered = JSONObject(resp.trim()).getJSONObject("rooms")
                    // Every channel of the worker counts as connected once the answer parses, even
                    // if its room is missing from it.
                    mine.forEach { setStatus(it.name, CONNECTED) }
                    mine.forEach { c ->
                        val room = answered.optJSONObject(c.crypto.roomId) ?: return@forEach
                        deliver(c, room)
                    }
                    backoff = 5_000L
                } catch (e: Exception) {
                    // A poke disconnects the open poll, so the blocked read throws here; with
                    // restart set this is not shown as an error, and the round repeats at once
                    // without backoff and without clearing greeted.
                    if (restart) continue // cancelled by a settings change, not a failure
                    mine.forEach { setStatus(it.name, e.message ?: e.javaClass.simpleName) }
                    if (Prefs.diagnosticLogging) {
                        val line = "poll failed: ${e.javaClass.simpleName} ${e.message?.take(120).orEmpty()}; retry in ${backoff / 1000} s"
                        Log.w("MyToolsBridge", line)
                        DebugLog.add('W', "MyToolsBridge", line)
                    }
                    // After a failure every channel sends a first hello (r=1) again, so peers
                    // answer and are re-learned.
                    greeted.clear() // hello first again after a failure
                    // honour the backoff, but wake at once on a poke
                    var slept = 0L
                    // The wait runs in 500 ms steps, so a poke ends it within half a second.
                    // Backoff goes 5, 10, 20, 40, then 60 s, and a good round resets it to 5 s.
                    while (slept < backoff && !restart) { sleepQuietly(500); slept += 500 }
                    backoff = (backoff * 2).coerceAtMost(60_000L)
                }
            }
        }

        /**
         * An interrupt only cuts one 500 ms step short; the loop itself decides when to stop.
         */
        private fun sleepQuietly(ms: Long) = try { Thread.sleep(ms) } catch (_: InterruptedException) {}

        private fun deliver(c: Channel, room: JSONObject) {
            val next = room.optLong("seq", -1L)
            if (next >= 0) Prefs.setBridgeSeq(c.name, next)
            room.optJSONArray("msgs")?.let { msgs ->
                // The cursor advances over every entry returned, including those filtered out below.
                var latest = Prefs.bridgeSeq(c.name)
                for (i in 0 until msgs.length()) {
                    val m = msgs.getJSONObject(i)
                    // The cursor ends at the larger of the server's seq and the highest message
                    // id, e.g. seq 40 with ids 41 and 42 gives 42, so skipped entries are not
                    // fetched again.
                    latest = maxOf(latest, m.getLong("i"))
                    val bytes = try { Base64.decode(m.getString("b"), 0) } catch (_: Exception) { continue }
                    val plain = c.crypto.decrypt(bytes) ?: continue
                    val msg = unpack(plain) ?: continue
                    val from = msg.header.optString("fromId")

                    // Messages without a sender id are dropped, as are copies of our own posts.
                    if (from.isEmpty() || from == Prefs.intercomId) continue // invalid, or our own echo
                    // An addressed message not meant for this device is skipped.
                    msg.header.optJSONArray("to")?.let { recipients ->
                        var forMe = false
                        for (j in 0 until recipients.length()) {
                            if (recipients.optString(j) == Prefs.intercomId) { forMe = true; break }
                        }
                        if (!forMe) continue
                    }

                    // A failing handler only loses its own message: the loop goes on, and the
                    // cursor still moves past it.
                    try {
                        // Heard before the message is handled, so the peer list is current for the
                        // callbacks. A missing or empty "from" keeps the previous name.
                        val back = c.peers.hear(from, msg.header.optString("from"))
                        if (msg.header.optString("t") == "hello") {
                            // Answer a first hello once, without asking for another answer.
                            if (msg.header.optInt("r") == 1) post(
                                c,
                                JSONObject().put("t", "hello").put("name", c.deviceName()).put("r", 0),
                                to = listOf(from),
                            )
                        } else {
                            c.onMessage(msg)
                        }
                        if (back) c.onPeerOnline(from)
                    } catch (_: Exception) {
                    }
                }
                // Written only when changed.
                if (latest != Prefs.bridgeSeq(c.name)) Prefs.setBridgeSeq(c.name, latest)
            }
        }
    }

    // === wire format ==============================================================================

    /** Frame: `[2-byte header length][header json][payload]`; this frame is what gets encrypted. */
    fun pack(header: JSONObject, payload: ByteArray = ByteArray(0)): ByteArray {
        // Frame example: a 13-byte header gives 00 0D, then the 13 header bytes, then the payload.
        val head = header.toString().toByteArray()
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).apply { writeShort(head.size); write(head); write(payload) }
        return buffer.toByteArray()
    }

    private fun unpack(plain: ByteArray): Message? = try {
        val input = DataInputStream(ByteArrayInputStream(plain))
        val headLength = input.readUnsignedShort()
        val head = ByteArray(headLength).also(input::readFully)
        // The payload starts after the 2 length bytes and the header. A short frame or bad JSON
        // yields null.
        Message(JSONObject(String(head)), plain.copyOfRange(2 + headLength, plain.size))
    } catch (_: Exception) { null }

    /**
     * Send a message to the group. `to` names addressees by their peer ids; `slot` stores the
     * message in a named slot of the room.
     */
    fun post(channel: Channel, header: JSONObject, payload: ByteArray? = ByteArray(0), to: Collection<String>? = null, slot: String? = null): Boolean {
        if (!channel.usable) return false
        // The caller's header object is changed in place: fromId is always set, to only when
        // given.
        header.put("fromId", Prefs.intercomId)
        if (!header.has("from")) header.put("from", channel.deviceName())
        if (to != null) header.put("to", JSONArray(to.toList()))
        // A failed encryption returns false without changing the status.
        val record = channel.crypto.encrypt(pack(header, payload ?: ByteArray(0))) ?: return false
        return try {
            val conn = open(
                endpoint(channel.url(), "a=send&room=${channel.crypto.roomId}" + (if (slot != null) "&slot=$slot" else "")),
                channel.token(), 30000,
            )
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(record.size)
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.outputStream.use { it.write(record) }
                // Success needs both a 2xx code and ok == 1 in the JSON body.
                val ok = conn.responseCode in 200..299 && JSONObject(readBody(conn)).optInt("ok") == 1
                // The next successful poll replaces this text with the connected marker.
                if (!ok) setStatus(channel.name, App.str(R.string.bridge_refused_message, conn.responseCode))
                ok
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            setStatus(channel.name, e.message ?: e.javaClass.simpleName)
            false
        }
    }
}
