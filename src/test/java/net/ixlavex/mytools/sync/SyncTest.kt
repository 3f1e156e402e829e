package net.ixlavex.mytools.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import kotlin.concurrent.thread

/** This device's Sync against a [TestPeer] added by address, as the settings add one. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var peer: TestPeer

    @Before fun setUp() {
        // Robolectric has no external storage volume unless one is added; Logger asks for it.
        ShadowEnvironment.addExternalDir("sdcard")
        Prefs.syncGroup = "test-pass"
        Prefs.syncEnabled = true
        peer = TestPeer("test-pass")
        Prefs.syncManual = setOf("127.0.0.1:${peer.port}")
    }

    @After fun tearDown() {
        Sync.stop()
        peer.close()
    }

    /** Polls for up to ten seconds; Robolectric's clock stands still, so it counts rounds. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(500) { if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out: $what")
    }

    /** Room refuses the main thread, which the test runs on. */
    private fun <T> db(f: () -> T): T {
        var r: Result<T>? = null
        thread { r = runCatching(f) }.join()
        return r!!.getOrThrow()
    }

    private fun startAndMeetPeer() {
        Sync.start(ctx)
        waitFor("peer online") { Sync.peers.value.any { it.id == peer.id && it.online } }
    }

    @Test fun notificationLoggedHereShowsOnPeerAndItsDismissalComesBack() {
        startAndMeetPeer()
        Logger.notification("com.example.mail", "Email", "Invoice", "due today", System.currentTimeMillis())
        waitFor("post at peer") { peer.events("post").any { it.optString("title") == "Invoice" } }
        val fp = peer.events("post").first { it.optString("title") == "Invoice" }.getString("fp")

        fun peerSays(k: String) = assertEquals("ok", peer.send(Sync.listeningPort, JSONObject().put("t", "events"),
            JSONArray().put(JSONObject().put("k", k).put("fp", fp).put("dev", peer.id)).toString())!!.first.optString("t"))
        // Gone from the peer's shade without shade dismissal there: it still shows here.
        peerSays("gone")
        assertEquals(0L, db { Logger.dao.findMatching(fp, 0)!!.dismissedAt })
        peerSays("dismiss")
        val entry = db { Logger.dao.findMatching(fp, 0)!! }
        assertNotEquals(0L, entry.dismissedAt)
        assertEquals(peer.id, entry.dismissedBy)
    }

    @Test fun peerNotificationShowsHereAndDismissingItHereReachesPeer() {
        startAndMeetPeer()
        peer.send(Sync.listeningPort, JSONObject().put("t", "events"), JSONArray().put(peer.post("fp-1", "Lunch?")).toString())
        val entry = db { Logger.dao.visibleNotifications().single { it.fp == "fp-1" } }
        assertEquals(listOf(peer.id), db { Logger.dao.sourcesOf(entry.id) }.filter { it.present }.map { it.deviceId })

        Board.dismissFromApp(entry.id)
        waitFor("dismissal at peer") { peer.events("dismiss").any { it.optString("fp") == "fp-1" } }
        waitFor("dismissed here") { db { Logger.dao.notification(entry.id)!!.dismissedAt } != 0L }
    }

    @Test fun wrongPasswordIsNeitherAnsweredNorApplied() {
        TestPeer("other-pass", id = "stranger").use { stranger ->
            Prefs.syncManual = setOf("127.0.0.1:${stranger.port}")
            Sync.start(ctx)
            val events = JSONArray().put(stranger.post("fp-x", "Spam")).toString()
            assertNull(stranger.send(Sync.listeningPort, JSONObject().put("t", "events"), events))
            assertNull(db { Logger.dao.findMatching("fp-x", 0) })
            // Our hello cannot be read there, so the address stays offline.
            waitFor("stranger offline") { Sync.peers.value.any { it.key == "127.0.0.1:${stranger.port}" && !it.online } }
        }
    }

    @Test fun snapshotCatchesUpAfterBeingOffline() {
        // While away: something was logged here, the peer showed "Old" and has since dismissed it
        // and shows "Meeting".
        db { Board.applyEvents(listOf(peer.post("fp-old", "Old"))) }
        Logger.notification("com.example.mail", "Email", "Invoice", "due today", System.currentTimeMillis())
        // Still shown here, though posted two days ago.
        Logger.notification("com.example.chat", "Message", "Anniversary", "", System.currentTimeMillis() - 2 * 86_400_000L)
        waitFor("logged") { db { Logger.dao.visibleNotifications() }.any { it.title == "Invoice" } }
        peer.snapshot = JSONArray().put(JSONObject().put("k", "device").put("dev", peer.id))
            .put(peer.post("fp-new", "Meeting"))

        startAndMeetPeer()
        waitFor("snapshot merged") { db { Logger.dao.findMatching("fp-new", 0) } != null }
        val sent = peer.received.first { it.first.optString("t") == "snapshot" }.second
        assertEquals(true, sent.contains("Invoice") && sent.contains("Anniversary"))
        waitFor("old dismissed") { db { Logger.dao.findMatching("fp-old", 0)!!.dismissedAt } != 0L }
        assertEquals(0L, db { Logger.dao.findMatching("fp-new", 0)!!.dismissedAt })
    }
}
