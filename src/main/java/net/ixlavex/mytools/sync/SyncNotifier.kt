package net.ixlavex.mytools.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import net.ixlavex.mytools.App
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.data.Prefs

/**
 * 同步摘要通知：列出可见、至少一条来源来自对端、且没有本机来源的通知。
 * 设置项关闭或同步未开启时撤掉摘要。
 */
internal object SyncNotifier {
    private const val ID = 2
    private const val CHANNEL = "sync"

    /** 重新计算摘要，并把当前 ID 集合存为快照。 */
    fun refresh() {
        val ctx = Board.context
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (!Prefs.syncSummary || !Sync.enabled) {
            nm.cancel(ID)
            // Clearing the snapshot makes every ID count as new, so the summary pops up again when
            // it is re-enabled.
            Prefs.syncSummaryIds = emptySet()
            return
        }
        val me = Prefs.intercomId
        val sources = Logger.dao.allSources().filter { it.present }
        val byEntry = sources.groupBy { it.entryId }
        val orphans = Logger.dao.visibleNotifications().filter { n ->
            val srcs = byEntry[n.id].orEmpty()
            // An entry with no present source at all is left out, because any() is false for an
            // empty list.
            srcs.any { it.deviceId != me } && srcs.none { it.deviceId == me }
        }
        val ids = orphans.map { it.id.toString() }.toSet()
        if (ids.isEmpty()) {
            nm.cancel(ID)
            Prefs.syncSummaryIds = emptySet()
            return
        }
        // 出现上次快照里没有的 ID 时重新弹出摘要。
        val hasNew = ids.any { it !in Prefs.syncSummaryIds }
        // 摘要仍在显示时就地更新；被划掉后只有出现新 ID 才重新弹出。
        val posted = nm.activeNotifications.any { it.id == ID }
        if (hasNew || posted) {
            // 每个 entry 只保留对端来源的设备名。
            val devices = byEntry.mapValues { (_, ss) ->
                ss.filter { it.deviceId != me }.map { it.deviceName }
            }
            post(nm, orphans, devices)
        }
        // The snapshot is saved even when nothing was posted. A dismissed summary returns only for
        // IDs not seen before.
        Prefs.syncSummaryIds = ids
    }

    private fun post(
        nm: NotificationManager,
        orphans: List<NotificationEntry>,
        devices: Map<Long, List<String>>,
    ) {
        val ctx = Board.context
        // Creating an existing channel again only updates its name, so this is safe on every post.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, App.str(R.string.sync_notifier_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
        // FLAG_UPDATE_CURRENT makes the existing PendingIntent with request code ID carry the new
        // extras.
        val open = PendingIntent.getActivity(
            ctx, ID,
            Intent(ctx, MainActivity::class.java).putExtra("open", "notifications")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val recent = orphans.sortedByDescending { it.ts }
        val inbox = NotificationCompat.InboxStyle()
        // Only the six newest get a line. The title count and the device list below cover all
        // orphans.
        for (n in recent.take(6)) {
            // One device can appear through several sources of the same entry, so names are
            // de-duplicated.
            val from = devices[n.id].orEmpty().distinct().joinToString(", ")
            val what = listOf(n.title, n.text).filter { it.isNotBlank() }.joinToString(": ")
            inbox.addLine("$from · ${n.appName}: $what")
        }
        val title = App.plural(R.plurals.sync_notifier_title, recent.size, recent.size)
        val from = recent.flatMap { devices[it.id].orEmpty() }.distinct().joinToString(", ")
        val notif = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setContentTitle(title)
            .setContentText(App.str(R.string.sync_notifier_from, from))
            .setStyle(inbox)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        nm.notify(ID, notif)
    }
}
