/*
 * Runs the intercom over a local BridgeRelay. The app connects through Bridge as Prefs configure
 * it, while the test plays a second device, Bob, who posts to the relay and polls it over HTTP
 * with his own GroupCrypto. Both sides use the same group secret, so the room Bob posts to is one
 * the app reads. tearDown switches the bridge off and stops the relay, so no connection outlives a
 * test. A second test checks how Bridge.check reports a refused token and a server that is no
 * bridge.
 */
package net.ixlavex.mytools.intercom

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bridge.BridgeRelay
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import net.ixlavex.mytools.App
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BridgeRelayTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val relay = BridgeRelay(token = "tok")
    /**
     * relay is initialised first, so its port is known when url is built.
     */
    private val url = "http://127.0.0.1:${relay.port}"

    @Before fun setUp() {
        Prefs.intercomGroup = "secret"
        Prefs.intercomBeep = false
        Prefs.intercomAutoDeleteReceived = false
        Prefs.intercomBridgeUrl = url
        Prefs.intercomBridgeToken = "tok"
        IntercomCrypto.configure("secret")
    }

    @After fun tearDown() {
        Prefs.intercomBridgeOn = false
        Bridge.stopAll()
        relay.stop()
    }

    /** Bob, a device elsewhere: posts and polls the relay room himself. */
    private val bob = GroupCrypto().apply { configure("secret") }

    /**
     * Every request carries the relay token, a body turns it into a POST, and the reply is parsed
     * as JSON.
     */
    private fun http(query: String, body: ByteArray? = null): JSONObject {
        val c = URL("$url/?$query").openConnection() as HttpURLConnection
        c.setRequestProperty("X-Bridge-Token", "tok")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body) } }
        return JSONObject(c.inputStream.use { String(it.readBytes()) })
    }

    private fun bobPosts(header: JSONObject, payload: ByteArray = ByteArray(0)) =
        http("a=send&room=${bob.roomId}", bob.encrypt(Bridge.pack(header.put("fromId", "bob-id").put("from", "Bob"), payload)))

    @Test fun intercomMessagesTravelThroughTheRelay() {
        Intercom.reconfigure(ctx)
        Bridge.refresh()
        // takeIf turns false into null, so await gets a value only once the bridge channel is
        // connected.
        await { Bridge.isConnected(Intercom.bridgeChannel).takeIf { it } }

        bobPosts(JSONObject().put("t", "hello").put("name", "Bob").put("r", 1))
        bobPosts(JSONObject().put("t", "audio").put("ts", System.currentTimeMillis()).put("dur", 1200), byteArrayOf(7, 7))
        // The hello must make Bob a listed peer who is reached through the bridge and is online.
        val listed = await { Intercom.peers.value.firstOrNull { it.id == "bob-id" && it.bridge && it.online } }
        // The log is read off the main thread until the received audio message appears.
        val got = await { offMain { Logger.dao.overflowMessages(0) }.firstOrNull { it.direction == Intercom.RECEIVED } }
        assertEquals("Bob", got.peerName)
        assertArrayEquals(byteArrayOf(7, 7), File(got.audioPath).readBytes())

        val file = File(ctx.cacheDir, "out.mp3").apply { writeBytes(byteArrayOf(3, 1)) }
        var results: Map<String, Boolean>? = null
        // The callback maps each peer id to whether sending to it succeeded.
        Intercom.send(ctx, listOf(listed), file, 900) { results = it }
        assertEquals(mapOf("bob-id" to true), await { results })
        // Bob polls his own room with wait=0, so the reply comes at once with what the app posted.
        val msgs = http("a=poll&wait=0&rooms=${bob.roomId}:0").getJSONObject("rooms").getJSONObject(bob.roomId).getJSONArray("msgs")
        // Each message's b field is the encrypted pack in Base64; after decrypting and unpacking,
        // exactly one audio message from this device must remain.
        val audio = (0 until msgs.length())
            .map { unpack(bob.decrypt(Base64.decode(msgs.getJSONObject(it).getString("b"), 0))!!) }
            .single { it.header.optString("t") == "audio" && it.header.optString("fromId") == Prefs.intercomId }
        assertEquals("bob-id", audio.header.getJSONArray("to").getString(0))
        assertArrayEquals(byteArrayOf(3, 1), audio.payload)
    }

    @Test fun checkTellsRefusedTokensAndServersThatAreNoBridge() {
        // check returns null when the relay accepts the token, and a message string otherwise.
        assertNull(Bridge.check(url, "tok"))
        assertEquals(App.str(R.string.bridge_token_not_accepted), Bridge.check(url, "wrong"))
        // A plain web server on a free port that answers every path with HTML.
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("<html></html>".toByteArray()) } }
            start()
        }
        try {
            assertEquals(App.str(R.string.bridge_not_a_bridge), Bridge.check("http://127.0.0.1:${web.address.port}", ""))
        } finally { web.stop(0) }
    }
}
