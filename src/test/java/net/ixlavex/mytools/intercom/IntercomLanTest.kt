/*
 * Checks the intercom's LAN path against TestPeer servers on the loopback address. setUp gives the
 * app the group password "secret" and starts its receiver. tearDown stops the receiver and closes
 * every peer made through peer(). Each test drives Intercom.send or Intercom.probeNow, or has a
 * peer send straight to Intercom.listeningPort. It then polls with await, which idles the main
 * looper between tries, and reads stored messages through rows(), which runs the Room query on
 * another thread.
 */
package net.ixlavex.mytools.intercom

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class IntercomLanTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val peers = ArrayList<TestPeer>()

    @Before fun setUp() {
        // The app's group password and its crypto key get the same value, so only a TestPeer built
        // with "secret" can read and write its frames.
        Prefs.intercomGroup = "secret"
        Prefs.intercomBeep = false
        IntercomCrypto.configure("secret")
        // The receiver must be listening before a peer sends to Intercom.listeningPort; tearDown
        // stops it so the next test can start it again.
        Intercom.startReceiving(ctx)
    }

    @After fun tearDown() {
        Intercom.stopReceiving()
        peers.forEach { it.close() }
    }

    /**
     * Every peer is added to peers so tearDown closes its server socket; its id is the name plus
     * "-id", e.g. "Mallory-id".
     */
    private fun peer(password: String, name: String) = TestPeer(password, name, "$name-id").also { peers += it }

    /**
     * The nanoTime suffix gives each recording its own file in the cache directory, holding four
     * bytes.
     */
    private fun recording() = File(ctx.cacheDir, "msg-${System.nanoTime()}.mp3").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

    private fun send(to: Peer, file: File): Map<String, Boolean> {
        var results: Map<String, Boolean>? = null
        // The callback receives a map from peer key to success; await polls until it has been set,
        // for up to 20 s.
        Intercom.send(ctx, listOf(to), file, 1500) { results = it }
        return await { results }
    }

    private fun rows(): List<IntercomMessage> = offMain { Logger.dao.overflowMessages(0) }

    /**
     * The header carries the fields of an audio frame: type "audio", sender id and name, a current
     * timestamp and a duration of 2000.
     */
    private fun audio(from: TestPeer, name: String) =
        JSONObject().put("t", "audio").put("fromId", from.id).put("from", name).put("ts", System.currentTimeMillis()).put("dur", 2000)

    @Test fun wrongPasswordAndOfflinePeersAreNotReached() {
        val mallory = peer("other", "Mallory")
        // Binds a free port and closes it at once, so the address made from it has nothing
        // listening behind it.
        val closed = ServerSocket(0).run { localPort.also { close() } }
        Prefs.intercomManual = setOf("127.0.0.1:${mallory.port}", "127.0.0.1:$closed")
        Intercom.probeNow()
        // Both manual addresses must be listed, one under a foreign key and one closed, before the
        // test goes on.
        val listed = await { Intercom.peers.value.takeIf { it.size == 2 } }
        assertTrue(listed.none { it.online })
        listed.forEach { assertEquals(false, send(it, recording())[it.key]) }
        assertTrue(mallory.received.isEmpty())
        // A frame under another key is dropped without an answer.
        assertNull(mallory.send(Intercom.listeningPort, audio(mallory, "Mallory"), byteArrayOf(1)))
        assertTrue(rows().isEmpty())
    }

    @Test fun autoDeleteRemovesSentAndPlayedMessages() {
        Prefs.intercomAutoDeleteSent = true
        Prefs.intercomAutoDeleteReceived = true
        val bob = peer("secret", "Bob")
        val file = recording()
        // A send to a peer with the right key reports true under the key "b".
        assertEquals(true, send(Peer("b", "b", "Bob", "127.0.0.1", bob.port, true, true), file)["b"])
        // With auto-delete of sent messages on, a successful send removes the recording and keeps
        // no row.
        assertFalse(file.exists())
        assertTrue(rows().isEmpty())

        // The player is held busy, so the message is seen stored before it is played and removed.
        val busy = java.util.concurrent.CountDownLatch(1)
        IntercomPlayer.stop()
        // The onPlayed callback waits on the latch, so the player stays occupied until the
        // countDown further down.
        IntercomPlayer.enqueue(ctx, "none", onPlayed = { busy.await() })
        assertEquals("ok", bob.send(Intercom.listeningPort, audio(bob, "Bob"), byteArrayOf(5))?.optString("t"))
        val stored = await { rows().firstOrNull() }
        assertTrue(File(stored.audioPath).exists())
        busy.countDown()
        // Once the latch opens, the message is played, and both its row and its audio file must
        // disappear.
        await { rows().takeIf { it.isEmpty() && !File(stored.audioPath).exists() } }
    }
}
