/*
 * A foreground service whose lifetime holds intercom receiving, Sync, location sharing and the
 * bridge. onCreate starts them all and takes a Wi-Fi lock, and onDestroy stops them.
 * Intercom.reconfigure reads the running flag to choose between restarting those parts, starting
 * the service, or stopping it. The notification is rebuilt from the current settings each time,
 * and its stop-location action comes back through onStartCommand.
 */
package net.ixlavex.mytools.intercom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import net.ixlavex.mytools.App
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.AppLanguage
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.location.Locations
import net.ixlavex.mytools.sync.Board
import net.ixlavex.mytools.sync.Sync
import net.ixlavex.mytools.sync.SyncNotifier

/** Foreground-сервіс: тримає прийом інтеркому, синхронізацію та передачу локації. */
class IntercomService : Service() {

    /**
     * Held from onCreate to onDestroy.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    override fun attachBaseContext(base: Context) { super.attachBaseContext(AppLanguage.wrap(base)) }

    override fun onCreate() {
        super.onCreate()
        // Set before startForeground so that updateNotification and reconfigure see the service as
        // up during the rest of onCreate.
        running = true
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.intercom_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        // Notification id 1 is also used by updateNotification, so its notify replaces this
        // notification.
        ServiceCompat.startForeground(
            this,
            1,
            buildNotification(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        // WifiLock тримає радіо в активному режимі.
        wifiLock = applicationContext.getSystemService(WifiManager::class.java)
            .createWifiLock(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "mytools:intercom",
            )
            .apply { setReferenceCounted(false); acquire() }
        // startReceiving does nothing when no intercom group is set, and the service still runs
        // for Sync or location.
        Intercom.startReceiving(this)
        Sync.start(this)
        // Runs in its own thread so it doesn't delay onCreate.
        Thread { Bridge.refresh() }.start()
        Locations.start(this)
        Prefs.syncSummaryIds = emptySet()
        Board.renameDevice(Prefs.intercomId, Prefs.syncName)
        Board.run { SyncNotifier.refresh() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification button turns off both sharing and findability, then reapplies the
        // location settings with a restart.
        if (intent?.action == ACTION_STOP_LOCATION) {
            Prefs.locationSharing = false
            Prefs.locationFindable = false
            Locations.applySettings(this, Prefs.locationShareWith, restartService = true)
        }
        // START_STICKY asks the system to recreate the service after it is killed, so onCreate
        // restarts everything.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first, so updateNotification stops posting while shutdown runs.
        running = false
        Locations.stop()
        Intercom.stopReceiving()
        Sync.stop()
        Bridge.stopAll()
        // Releases the lock only if it is still held.
        if (wifiLock?.isHeld == true) wifiLock?.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "intercom"

        /** Дія кнопки сповіщення, що вимикає передачу локації. */
        private const val ACTION_STOP_LOCATION = "net.ixlavex.mytools.STOP_LOCATION"
        /** Чи працює сервіс зараз. */
        @Volatile var running = false
            private set

        /** Перебудувати сповіщення, якщо сервіс працює. */
        fun updateNotification(ctx: Context) {
            // Does nothing while the service is down, so a stopped service never leaves a
            // notification behind.
            if (!running) return
            ctx.getSystemService(NotificationManager::class.java).notify(1, buildNotification(ctx))
        }

        /** Сповіщення з переліком того, що сервіс зараз робить. */
        private fun buildNotification(ctx: Context): Notification {
            val open = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // Each active feature adds a phrase, and the phrases are joined with the localized
            // "and"; with none active, the idle text is shown.
            val doing = buildList {
                if (Prefs.intercomReceive && Prefs.intercomGroup != null) add(App.str(R.string.intercom_notif_listening))
                if (Prefs.syncEnabled && Prefs.syncGroup != null) add(App.str(R.string.intercom_notif_syncing))
                if (Locations.sharingNow) {
                    val n = Locations.recipientCount()
                    // The ready text covers sharing switched on with no recipients; otherwise the
                    // plural counts recipients.
                    add(if (n == 0) App.str(R.string.intercom_notif_location_ready)
                    else App.plural(R.plurals.intercom_notif_sharing_location, n, n))
                }
            }.joinToString(App.str(R.string.intercom_notif_and)).ifEmpty { App.str(R.string.intercom_notif_idle) }
            // Якщо доступний канал через інтернет — згадати і його.
            val channels = if (Intercom.bridgeChannel.usable || Sync.bridgeChannel.usable)
                App.str(R.string.intercom_notif_also_internet, doing) else doing
            val text = App.str(R.string.intercom_notif_text, Prefs.intercomName, channels)
            val builder = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_intercom)
                .setContentTitle("MyTools")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(true)
                .setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_MIN)
            // Кнопка зупинки — лише коли локація зараз передається.
            if (Locations.sharingNow) {
                // Request code 1 keeps this intent apart from the content intent, which uses 0.
                val stop = PendingIntent.getService(
                    ctx, 1,
                    Intent(ctx, IntercomService::class.java).setAction(ACTION_STOP_LOCATION),
                    PendingIntent.FLAG_IMMUTABLE,
                )
                builder.addAction(0, App.str(R.string.intercom_notif_stop_location), stop)
            }
            return builder.build()
        }
    }
}
