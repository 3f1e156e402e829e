/*
 * Plays a second sync device on a local port, exchanging one encrypted frame per connection. A
 * daemon thread accepts connections, decrypts each frame, appends it to received and answers ok
 * with this peer's name and id, adding the current snapshot only when the header asks for one.
 * send is the opposite direction: it sends a frame to the app and reads its answer, and events
 * picks the recorded event objects of one kind. close ends the accept loop.
 */
package net.ixlavex.mytools.sync

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import net.ixlavex.mytools.intercom.GroupCrypto
import org.json.JSONArray
import org.json.JSONObject

/**
 * A second device of the sync group on 127.0.0.1: Sync's frames (length, AES-GCM record of
 * header length, header, payload), one exchange per connection. It records what it is sent and
 * answers a snapshot with [snapshot].
 */
class TestPeer(password: String, val id: String = "peer-2", val name: String = "Peer") : AutoCloseable {
    private val crypto = GroupCrypto().apply { configure(password) }
    /**
     * Port 0 lets the system pick a free port, so port reads it back from the bound socket.
     */
    private val server = ServerSocket(0)
    val port: Int get() = server.localPort

    /** Headers and payloads received, in order. */
    val received = CopyOnWriteArrayList<Pair<JSONObject, String>>()
    @Volatile var snapshot = JSONArray()

    init {
        Thread {
            // After close(), accept throws, the exception is swallowed and the loop stops. A
            // failed exchange only drops that connection, and the loop keeps serving.
            while (!server.isClosed) try {
                // A frame that does not decrypt closes the connection with no reply, so the sender
                // reads nothing back.
                server.accept().use { s ->
                    val (h, p) = read(DataInputStream(s.getInputStream())) ?: return@use
                    received += h to p
                    val reply = JSONObject().put("t", "ok").put("name", name).put("id", id)
                    write(DataOutputStream(s.getOutputStream()), reply,
                        if (h.optString("t") == "snapshot") snapshot.toString() else "")
                }
            } catch (_: Exception) {}
        }.apply { isDaemon = true }.start()
    }

    /** Sends one frame to the app and returns its answer, or null when it closed without one. */
    fun send(port: Int, header: JSONObject, payload: String = ""): Pair<JSONObject, String>? =
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 5000
            write(DataOutputStream(s.getOutputStream()), header, payload)
            // A closed socket, a timeout or an unreadable answer all come back as null.
            try { read(DataInputStream(s.getInputStream())) } catch (_: Exception) { null }
        }

    /**
     * Parses the payload of each events frame as a JSON array, flattens them in arrival order and
     * keeps the objects whose k matches.
     */
    fun events(k: String): List<JSONObject> = received.filter { it.first.optString("t") == "events" }
        .flatMap { (_, p) -> JSONArray(p).let { a -> List(a.length()) { a.getJSONObject(it) } } }
        .filter { it.optString("k") == k }

    fun post(fp: String, title: String) = JSONObject().put("k", "post").put("fp", fp).put("dev", id)
        .put("devName", name).put("pkg", "com.example.chat").put("app", "Chat").put("type", "Message")
        .put("title", title).put("text", "hi").put("ts", System.currentTimeMillis())

    private fun write(out: DataOutputStream, header: JSONObject, payload: String) {
        val h = header.toString().toByteArray()
        // The header length goes into two big-endian bytes, so only its low 16 bits are kept.
        val plain = ByteArrayOutputStream().also { b ->
            DataOutputStream(b).apply { writeShort(h.size); write(h); write(payload.toByteArray()) }
        }.toByteArray()
        val enc = crypto.encrypt(plain)!!
        out.writeInt(enc.size); out.write(enc); out.flush()
    }

    private fun read(input: DataInputStream): Pair<JSONObject, String>? {
        val enc = ByteArray(input.readInt()).also { input.readFully(it) }
        val plain = crypto.decrypt(enc) ?: return null
        // For example, leading bytes 0x01 0x2C give 300: the header is bytes 2 to 301, and the
        // payload is everything after.
        val len = ((plain[0].toInt() and 0xff) shl 8) or (plain[1].toInt() and 0xff)
        return JSONObject(String(plain, 2, len)) to String(plain, 2 + len, plain.size - 2 - len)
    }

    override fun close() = server.close()
}
