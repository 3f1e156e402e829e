package net.ixlavex.mytools.location

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import net.ixlavex.mytools.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Locations is one object for all tests and Robolectric's clock starts alike in each, so test
 * fixes are stamped two minutes old: no later test is answered from the cache.
 */
internal const val STALE = 120_000_000_000L

/** The daily keep-alive alarm of location sharing, with positions from ShadowLocationManager. */
@RunWith(RobolectricTestRunner::class)
class LocationsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val lm = app.getSystemService(LocationManager::class.java)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun setUp() {
        // Robolectric has no external storage volume unless one is added; Logger asks for it.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Prefs.syncGroup = "test-pass"
        Prefs.locationSharing = true
    }

    private fun fireAlarm() {
        app.sendBroadcast(Intent(app, LocationAlarmReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun alarmIn(range: LongRange) =
        alarms.scheduledAlarms.any { it.triggerAtTime - System.currentTimeMillis() in range }

    /** Polls for up to ten seconds; Robolectric's clock stands still, so it counts rounds. */
    private fun waitFor(what: String, cond: () -> Boolean, meanwhile: () -> Unit = {}) {
        repeat(500) { if (cond()) return; meanwhile(); Thread.sleep(20) }
        throw AssertionError("timed out: $what")
    }

    @Test fun alarmAdvertisesAFreshFixAndComesBackInADay() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5; longitude = 13.4; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - STALE
        }
        fireAlarm()
        waitFor("advertised", { Prefs.locationLastAdvert.startsWith("52.5,13.4,") }) { shadowOf(lm).simulateLocation(fix) }

        assertEquals(52.5, Locations.own.value!!.lat, 0.0)
        waitFor("alarm in a day", { alarmIn(Locations.KEEP_ALIVE_MS - 60_000..Locations.KEEP_ALIVE_MS) })
    }

    @Test fun alarmWithoutAFixTriesAgainWithinTheHour() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        fireAlarm()
        waitFor("alarm in an hour", { alarmIn(59 * 60_000L..60 * 60_000L) })
    }
}
