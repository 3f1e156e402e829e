/*
 * Serves a random APK from a local update server on the port of the configured update address. It
 * walks the updater through check, download and install, then through download failures. Updater
 * exposes a state flow. settle runs a step and waits for the first state that is neither Checking
 * nor Downloading, so each step's outcome is read from the state rather than from the call.
 * Automatic updates are turned off before each test, so a check stops at Available.
 */
package net.ixlavex.mytools.shell

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.ixlavex.mytools.BuildConfig
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.data.Updater
import net.ixlavex.mytools.stubs.UpdateServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class UpdaterTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val apk = File.createTempFile("mytools", ".apk").apply { writeBytes(Random.nextBytes(200_000)) }
    /**
     * One above the installed version code, so the server offers a newer build.
     */
    private val code = BuildConfig.VERSION_CODE + 1L
    private lateinit var server: UpdateServer

    @Before fun start() {
        Prefs.autoUpdate = false
        server = UpdateServer(apk, code, "9.9", URI(BuildConfig.UPDATE_URL).port)
    }

    @After fun stop() {
        server.stop()
        apk.delete()
    }

    /** Runs the step and waits until the updater has settled. */
    private fun settle(step: () -> Unit): Updater.State = runBlocking {
        step()
        // Twenty seconds without a settled state throws and fails the test.
        withTimeout(20_000) { Updater.state.first { it !is Updater.State.Checking && it !is Updater.State.Downloading } }
    }

    @Test fun checkDownloadInstall() {
        val found = settle { Updater.check(ctx) } as Updater.State.Available
        assertEquals(code, found.info.versionCode)
        settle { Updater.download(ctx) } as Updater.State.Ready
        // The download lands in the cache under updates, named by its version code.
        assertArrayEquals(apk.readBytes(), File(ctx.cacheDir, "updates/mytools-$code.apk").readBytes())
        Updater.install(ctx)
        val sent = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // Install opens the cached file through a content URI of the app's update provider.
        assertEquals("content://net.ixlavex.mytools.update/updates/mytools-$code.apk", sent.data.toString())

        // With automatic updates a check downloads by itself, and a notification offers the install.
        Prefs.autoUpdate = true
        runBlocking {
            Updater.check(ctx)
            // The cast fails the test if the automatic download ends in Failed.
            withTimeout(20_000) { Updater.state.first { it is Updater.State.Ready || it is Updater.State.Failed } } as Updater.State.Ready
        }
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(ctx.getString(R.string.update_notif_title), shown.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun downloadFailures() {
        // Each round checks again to reach Available, changes the served file, downloads, and
        // returns the Failed message.
        fun failure(change: () -> Unit): String {
            settle { Updater.check(ctx) } as Updater.State.Available
            change()
            return (settle { Updater.download(ctx) } as Updater.State.Failed).message
        }
        val size = apk.length()
        // Appending one byte makes the body one longer than expected. The later checks show that
        // the expected size stays that of the original file, so the message names size and size
        // plus one.
        assertEquals(ctx.getString(R.string.update_err_size, size, size + 1), failure { apk.appendBytes(byteArrayOf(1)) })
        // Bytes of the same length but new content pass the size check and fail the checksum.
        assertEquals(ctx.getString(R.string.update_err_checksum), failure { apk.writeBytes(Random.nextBytes(size.toInt())) })
        apk.delete()
        // With the file gone the server answers 404, which the message carries.
        assertEquals(ctx.getString(R.string.update_err_server, 404), failure {})
    }
}
