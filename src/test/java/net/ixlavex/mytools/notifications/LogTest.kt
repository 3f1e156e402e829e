package net.ixlavex.mytools.notifications

import android.app.Application
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.ixlavex.mytools.data.LogDao
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.service.ToastLogService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment

/** Runs [q] on the logger's worker once everything queued before it has run. */
fun <T> db(q: LogDao.() -> T): T = runBlocking { Logger.scope.async { Logger.dao.q() }.await() }

/** A device with shared storage (whose access the app has not been given yet). */
fun addSharedStorage() {
    ShadowEnvironment.addExternalDir("sdcard")
}

@RunWith(AndroidJUnit4::class)
class LogTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        addSharedStorage()
    }

    @Test
    fun sameNotificationIsLoggedOnceWhileItShows() {
        Logger.notification("com.chat", "Message", "Ann", "hi", 1000)
        Logger.notification("com.chat", "Message", "Ann", "hi", 2000)
        val first = db { allNotifications() }.single()
        assertEquals(listOf(Prefs.intercomId), db { sourcesOf(first.id) }.map { it.deviceId })
        // Once dismissed, the same content is a new notification.
        db { setState(first.id, 0, 3000, "") }
        Logger.notification("com.chat", "Message", "Ann", "hi", 4000)
        assertEquals(listOf(4000L, 1000L), db { allNotifications() }.map { it.ts })
    }

    @Test
    fun filterIncludesOrExcludesTheSelectedTypes() {
        // By default "Ongoing" is not selected, so it is the one type not logged.
        Logger.notification("com.a", "Ongoing", "o", "", 1)
        Logger.notification("com.a", "Message", "m", "", 2)
        assertEquals(listOf("Message"), db { allNotifications() }.map { it.type })
        // Excluding the selected types turns that around.
        Prefs.update { it.copy(excludeSelected = true) }
        Logger.notification("com.a", "Ongoing", "o", "", 3)
        Logger.notification("com.a", "Message", "m2", "", 4)
        assertEquals(listOf("Ongoing", "Message"), db { allNotifications() }.map { it.type })
        // Switched off, nothing is logged.
        Prefs.update { it.copy(enabled = false) }
        Logger.notification("com.a", "Ongoing", "o2", "", 5)
        assertEquals(2, db { allNotifications() }.size)
    }

    @Test
    fun toastIsLoggedAsDismissedAndAnImmediateRepeatDropped() {
        val service = Robolectric.buildService(ToastLogService::class.java).create().get()
        repeat(2) {
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED).apply {
                packageName = "com.shop"
                text.add("Saved")
            })
        }
        val e = db { allNotifications() }.single()
        assertEquals(listOf("Toast", "Saved", e.ts), listOf(e.type, e.text, e.dismissedAt))
    }
}
