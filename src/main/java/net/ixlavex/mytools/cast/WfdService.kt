/*
 * Runs Wfd as a foreground service and shows its state in a notification. onCreate registers the
 * channel, goes foreground with a starting notification, takes a Wi-Fi lock and starts Wfd. It
 * then watches Wfd.state on the main thread, reposting the notification for each state and
 * stopping itself on Off, TakenOver or Failed. onDestroy undoes this: it ends the watch, stops Wfd
 * and releases the lock. The companion's running flag is set in onCreate and cleared in onDestroy,
 * so start ignores requests while an instance exists.
 */
package net.ixlavex.mytools.cast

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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.AppLanguage

/**
 * Foreground host for the WFD answerer. It stops itself once [Wfd] is off,
 * taken over by another sender, or failed.
 */
class WfdService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main runs the state
     * collection on the main thread. onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var wifiLock: WifiManager.WifiLock? = null

    /** Applies the in-app language to this service's strings, such as the notification. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so a WfdService.start call made while this instance is alive returns without
        // a new request.
        running = true
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.cast_title), NotificationManager.IMPORTANCE_LOW)
        )
        // A service started with startForegroundService must call this soon after. A null state
        // shows the starting text.
        ServiceCompat.startForeground(
            this, NOTIFICATION, notification(this, null),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        )
        // Keep Wi-Fi awake while casting, in low-latency mode where available.
        val wm = applicationContext.getSystemService(WifiManager::class.java)
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
        // With reference counting off, one release frees the lock however often it was acquired.
        // onDestroy releases it only while it is held.
        wifiLock = wm.createWifiLock(mode, "mytools:wfd").apply { setReferenceCounted(false); acquire() }
        // Wfd starts only once the service is in the foreground and the lock is held.
        Wfd.start(this)
        scope.launch {
            // collectLatest cancels the running block when a newer state arrives. Each notify uses
            // the same id, so it replaces the earlier notification.
            Wfd.state.collectLatest { state ->
                nm.notify(NOTIFICATION, notification(this@WfdService, state))
                // off, taken over or failed: nothing is left for the service to do.
                if (state is Wfd.State.Off || state is Wfd.State.TakenOver || state is Wfd.State.Failed) stopSelf()
            }
        }
    }

    /**
     * START_STICKY lets the system recreate the service after killing it. onCreate then runs again
     * and restarts Wfd.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        running = false
        scope.cancel()
        Wfd.stop()
        wifiLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "wfd"
        private const val NOTIFICATION = 2
        /**
         * Volatile makes writes from the service visible to callers on other threads. Only this
         * class can change the flag.
         */
        @Volatile var running = false
            private set

        fun start(ctx: Context) {
            if (running) return
            ctx.startForegroundService(Intent(ctx, WfdService::class.java))
        }

        fun stop(ctx: Context) {
            Wfd.stop()
            ctx.stopService(Intent(ctx, WfdService::class.java))
        }

        private fun notification(ctx: Context, state: Wfd.State?): Notification {
            val open = PendingIntent.getActivity(
                ctx, NOTIFICATION,
                Intent(ctx, MainActivity::class.java).putExtra("open", "cast"),
                PendingIntent.FLAG_IMMUTABLE
            )
            // A null state comes only from the first foreground notification in onCreate.
            val text = when (state) {
                null, is Wfd.State.Starting -> ctx.getString(R.string.cast_starting)
                is Wfd.State.Waiting -> ctx.getString(R.string.cast_notif_ready)
                is Wfd.State.Linked -> ctx.getString(R.string.cast_notif_connecting, state.source)
                is Wfd.State.Streaming -> if (state.showing) ctx.getString(R.string.cast_notif_showing, state.source)
                else ctx.getString(R.string.cast_notif_casting, state.source)
                is Wfd.State.NeedsShizuku -> ctx.getString(R.string.cast_notif_needs_shizuku)
                is Wfd.State.TakenOver -> ctx.getString(R.string.cast_notif_taken_over)
                is Wfd.State.Failed -> state.message
                is Wfd.State.Off -> ctx.getString(R.string.cast_off)
            }
            return NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_sync)
                .setContentTitle(ctx.getString(R.string.cast_title))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(open)
                // Low priority: a quiet, ongoing notification that keeps the
                // foreground service alive.
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }
    }
}
