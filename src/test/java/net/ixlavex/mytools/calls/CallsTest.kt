package net.ixlavex.mytools.calls

import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaRecorder
import android.net.Uri
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.ixlavex.mytools.App
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.CallEntry
import net.ixlavex.mytools.data.LogDao
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.data.Storage
import net.ixlavex.mytools.intercom.await
import net.ixlavex.mytools.intercom.speakIntoMicrophone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Runs [q] on a worker thread (Room refuses the main one). */
fun <T> dbIo(q: LogDao.() -> T): T = runBlocking(Dispatchers.IO) { Logger.dao.q() }

/** The phone's call log as the test fills it: [row] is its newest call. */
class PhoneCalls : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(p!!).apply { addRow(row) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object { var row = arrayOf<Any?>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CallsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val ctx get() = ApplicationProvider.getApplicationContext<App>()

    private var app: ActivityScenario<MainActivity>? = null

    @After fun close() { app?.close() }

    @Before fun host() {
        // A device with shared storage (Environment.isExternalStorageManager reads its first folder).
        ShadowEnvironment.addExternalDir("sdcard")
    }

    private fun str(id: Int) = ctx.getString(id)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A real WAV file of [ms] ms of silence (8 kHz mono 16 bit), made known to the MediaPlayer shadow. */
    private fun recording(ms: Int): File {
        val data = ms * 16
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        val f = tmp.newFile()
        f.writeBytes(header.array() + ByteArray(data))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(ms, 0))
        return f
    }

    /** The list shows the newest first: Ann (ts 2000) above Bob. */
    private fun call(name: String, file: File?) = CallEntry(name = name, number = "555", direction = "Incoming",
        ts = if (name == "Ann") 2000 else 1000, durationSec = 2, audioPath = file?.path)

    /** Starts the app and opens the calls screen from Home, once [rows] show. */
    private fun openCalls(vararg rows: String) {
        app = ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(str(R.string.home_calls_subtitle)))
        compose.onNodeWithText(str(R.string.home_calls_subtitle)).performClick()
        compose.waitUntil(5000) { rows.all { shows(it) } }
    }

    @Test fun playStopAndPlayToTheEnd() {
        dbIo { insertCall(call("Ann", recording(2000))) }
        val broken = recording(2000)
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.path), IOException("unreadable"))
        dbIo { insertCall(call("Bob", broken)) }
        openCalls("Ann", "Bob")

        compose.onAllNodesWithText(str(R.string.calls_play)).onFirst().performClick()
        compose.onNodeWithText(str(R.string.calls_stop)).assertExists()
        compose.onNodeWithText(ctx.getString(R.string.calls_gain, Prefs.playbackGainDb)).assertExists()
        compose.onNodeWithText(str(R.string.calls_stop)).performClick()
        assertFalse(shows(str(R.string.calls_stop)))

        // A file the player cannot open leaves the row stopped, and says so.
        compose.onAllNodesWithText(str(R.string.calls_play))[1].performClick()
        assertFalse(shows(str(R.string.calls_stop)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("unreadable", ShadowToast.getTextOfLatestToast())

        compose.onAllNodesWithText(str(R.string.calls_play)).onFirst().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.waitForIdle()
        assertFalse(shows(str(R.string.calls_stop)))
    }

    @Test fun deletePlayingRowWithItsFileOrTheRecordOnly() {
        val annFile = recording(2000)
        val bobFile = recording(2000)
        dbIo { insertCall(call("Ann", annFile)); insertCall(call("Bob", bobFile)) }
        openCalls("Ann", "Bob")

        compose.onAllNodesWithText(str(R.string.calls_play)).onFirst().performClick()
        compose.onNodeWithText("Ann", useUnmergedTree = true).performClick()
        compose.onNodeWithText(str(R.string.calls_delete_with_file)).performClick()
        compose.onNodeWithText(str(R.string.calls_delete)).performClick()
        compose.waitUntil(5000) { !shows("Ann") && !annFile.exists() }

        compose.onNodeWithText("Bob", useUnmergedTree = true).performClick()
        compose.onNodeWithText(str(R.string.calls_delete_keep_file)).performClick()
        compose.onNodeWithText(str(R.string.calls_delete)).performClick()
        compose.waitUntil(5000) { shows(str(R.string.calls_none)) }
        assertTrue(bobFile.exists())
        assertTrue(dbIo { allCalls() }.isEmpty())
    }

    private fun phone(vararg states: String) = states.forEach {
        ctx.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, it))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun endedCallsAreLoggedWithTheirRecordingWhileRecordingIsOn() {
        shadowOf(ctx.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_ALLOWED)
        Robolectric.setupContentProvider(PhoneCalls::class.java, CallLog.AUTHORITY)
        speakIntoMicrophone()
        PhoneCalls.row = arrayOf(CallLog.Calls.INCOMING_TYPE, "555 0101", "Ann", 2000L, 42L)
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK)
        Thread.sleep(1000)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        val ann = await { dbIo { allCalls() }.singleOrNull() }
        assertEquals("Incoming", ann.direction)
        assertTrue(File(ann.audioPath!!).length() > 1000)
        val line = File(Storage.root(), "Calls/Ann.txt").readText().trim()
        assertEquals(listOf("Incoming", "555 0101", "Ann", "42", File(ann.audioPath!!).name), Logger.parse(line)!!.second)

        Prefs.callRecording = false
        PhoneCalls.row = arrayOf(CallLog.Calls.OUTGOING_TYPE, "555 0102", null, 1000L, 7L)
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(await { dbIo { allCalls() }.firstOrNull { it.number == "555 0102" } }.audioPath)

        // The list shows the number where there is no name, and Play only with a recording.
        openCalls("Ann", "555 0102")
        assertEquals(1, compose.onAllNodesWithText(str(R.string.calls_play)).fetchSemanticsNodes().size)
    }

    @Test fun callSettingsAreSavedAtOnce() {
        openCalls()
        compose.onNodeWithContentDescription(str(R.string.calls_settings_cd)).performClick()
        compose.onAllNodes(isToggleable())[0].performClick()
        assertFalse(Prefs.callRecording)
        compose.onNodeWithText(str(R.string.calls_source_mic)).performScrollTo().performClick()
        assertEquals(MediaRecorder.AudioSource.MIC, Prefs.audioSource)
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertTrue(Prefs.forceCommMode)
    }
}
