/*
 * Runs the app's sync over a local bridge relay while the test plays a second device that talks to
 * the relay directly with the same group phrase. send packs a header and payload with Bridge.pack,
 * encrypts them and posts them to the sync room. room fetches the messages in that room, decrypts
 * them and splits each into header and payload. The test follows a handshake: our hello appears,
 * the peer's hello draws our snapshot, and the peer's events reach the log.
 */
package net.ixlavex.mytools.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import bridge.BridgeRelay
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlin.concurrent.thread
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Bridge
import net.ixlavex.mytools.intercom.GroupCrypto
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

/** Sync through the bridge relay stand-in, with a second device that speaks to the relay itself. */
@RunWith(RobolectricTestRunner::class)
class SyncBridgeTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val relay = BridgeRelay()
    /**
     * It is configured with the same phrase as Prefs.syncGroup and the peer, so its roomId names
     * the room the app uses.
     */
    private val crypto = GroupCrypto().apply { configure("test-pass") }
    private val peer = TestPeer("test-pass", id = "peer-b", name = "Bus tablet")

    @Before fun setUp() {
        // Robolectric has no external storage volume unless one is added; Logger asks for it.
        ShadowEnvironment.addExternalDir("sdcard")
        Prefs.syncGroup = "test-pass"
        Prefs.syncEnabled = true
        // With no manual addresses, the relay is the only path between the two devices.
        Prefs.syncManual = emptySet()
        Prefs.syncBridgeUrl = "http://127.0.0.1:${relay.port}"
        Prefs.syncBridgeOn = true
    }

    @After fun tearDown() {
        Sync.stop()
        Bridge.stopAll()
        relay.stop()
        peer.close()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Polls every 20 ms for up to 500 tries, about ten seconds, and returns at the first true.
        repeat(500) { if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out: $what")
    }

    private fun <T> db(f: () -> T): T {
        var r: Result<T>? = null
        // The block runs on a fresh thread, off the test thread. runCatching carries any exception
        // back so that getOrThrow rethrows it here.
        thread { r = runCatching(f) }.join()
        return r!!.getOrThrow()
    }

    private fun http(query: String, body: ByteArray? = null): String =
        (URL("http://127.0.0.1:${relay.port}/?$query").openConnection() as HttpURLConnection).run {
            // A body turns the request into a POST; without one it is a plain GET. Either way the
            // response body is returned as text.
            if (body != null) { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(body) } }
            inputStream.use { String(it.readBytes()) }
        }

    private fun send(header: JSONObject, payload: String = "") = http("a=send&room=${crypto.roomId}",
        crypto.encrypt(Bridge.pack(header.put("fromId", peer.id).put("from", peer.name), payload.toByteArray())))

    /** Everything in the sync room, as header and payload. */
    private fun room(): List<Pair<JSONObject, String>> {
        val msgs = JSONObject(http("a=poll&wait=0&rooms=${crypto.roomId}:0"))
            .getJSONObject("rooms").getJSONObject(crypto.roomId).getJSONArray("msgs")
        return List(msgs.length()) { i ->
            val plain = crypto.decrypt(Base64.getDecoder().decode(msgs.getJSONObject(i).getString("b")))!!
            // The first two bytes give the header length, big-endian. For example, bytes 0x01 0x2C
            // mean 300, so the header JSON is bytes 2 to 301 and the payload starts at 302.
            val len = ((plain[0].toInt() and 0xff) shl 8) or (plain[1].toInt() and 0xff)
            JSONObject(String(plain, 2, len)) to String(plain, 2 + len, plain.size - 2 - len)
        }
    }

    @Test fun snapshotAndEventsTravelOverTheBridge() {
        Logger.notification("com.example.mail", "Email", "Invoice", "due today", System.currentTimeMillis())
        waitFor("logged") { db { Logger.dao.visibleNotifications() }.any { it.title == "Invoice" } }
        Sync.start(ctx)
        Bridge.refreshAsync()
        waitFor("our hello") { room().any { it.first.optString("t") == "hello" } }

        // The device whose id sorts lower opens with its snapshot; ours is a UUID, so it is us.
        send(JSONObject().put("t", "hello").put("name", peer.name).put("r", 1))
        waitFor("snapshot to the peer") {
            room().any { it.first.optString("t") == "snapshot" && it.second.contains("Invoice") }
        }
        send(JSONObject().put("t", "events"), JSONArray().put(peer.post("fp-bus", "Bus is late")).toString())
        // The peer's event is found by its fp once the app has applied it.
        waitFor("event applied") { db { Logger.dao.findMatching("fp-bus", 0) } != null }
    }
}
