package net.ixlavex.mytools.intercom

import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** A second intercom device on 127.0.0.1 speaking the LAN protocol with its own group key. */
class TestPeer(password: String, private val name: String, val id: String) : AutoCloseable {
    val crypto = GroupCrypto().apply { configure(password) }
    val received = CopyOnWriteArrayList<Bridge.Message>()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        Thread {
            while (!server.isClosed) try {
                server.accept().use { s ->
                    val m = read(DataInputStream(s.getInputStream())) ?: return@use
                    received += m
                    val reply = JSONObject().put("t", if (m.header.optString("t") in setOf("hello", "audio")) "ok" else "err")
                    write(DataOutputStream(s.getOutputStream()), reply.put("name", name).put("id", id))
                }
            } catch (_: Exception) {}
        }.start()
    }

    /** One exchange with the app's server; the reply header, or null when it closed without one. */
    fun send(port: Int, header: JSONObject, payload: ByteArray = ByteArray(0)): JSONObject? = try {
        Socket(InetAddress.getLoopbackAddress(), port).use { s ->
            write(DataOutputStream(s.getOutputStream()), header, payload)
            read(DataInputStream(s.getInputStream()))?.header
        }
    } catch (_: Exception) { null }

    private fun read(input: DataInputStream): Bridge.Message? =
        crypto.decrypt(ByteArray(input.readInt()).also { input.readFully(it) })?.let(::unpack)

    private fun write(out: DataOutputStream, header: JSONObject, payload: ByteArray = ByteArray(0)) {
        val record = crypto.encrypt(Bridge.pack(header, payload))!!
        out.writeInt(record.size); out.write(record); out.flush()
    }

    override fun close() = server.close()
}

/** A decrypted frame: header length, header JSON, payload. */
fun unpack(plain: ByteArray): Bridge.Message {
    val d = DataInputStream(ByteArrayInputStream(plain))
    val head = ByteArray(d.readUnsignedShort()).also { d.readFully(it) }
    return Bridge.Message(JSONObject(String(head)), plain.copyOfRange(2 + head.size, plain.size))
}

/** Waits up to 20 s for a value, running the main looper meanwhile. */
fun <T : Any> await(what: () -> T?): T {
    val until = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** Feeds the shadow microphone a tone, in real time. */
fun speakIntoMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(size / 16L)   // a microphone delivers 16 samples a millisecond
        for (i in 0 until size) buf[offset + i] = ((i % 40) * 400).toShort()
        return size
    }
})

/** Runs a database call off the main thread, as Room requires. */
fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching(block) }.apply { start(); join() }
    return result!!.getOrThrow()
}
