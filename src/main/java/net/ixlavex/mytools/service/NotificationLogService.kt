package net.ixlavex.mytools.service

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.concurrent.ConcurrentHashMap
import net.ixlavex.mytools.data.AppLanguage
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.NotifType
import net.ixlavex.mytools.data.NotificationSource
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.sync.Board

/**
 * Logs what other apps post to the shade, once per notification: an update of a notification
 * that already shows is not logged again. When one leaves the shade its entry is stamped
 * dismissed (and opened, when the user tapped it). While connected, the companion reaches the
 * live notifications by their fingerprint.
 */
class NotificationLogService : NotificationListenerService() {
    /** Key of each notification in the shade to the fingerprint it was logged under. */
    private val keys = ConcurrentHashMap<String, String>()

    override fun attachBaseContext(base: Context) =
        super.attachBaseContext(AppLanguage.wrap(base))

    override fun onListenerConnected() {
        instance = this
        val live = activeNotifications?.toList() ?: emptyList()
        for (sbn in live) onNotificationPosted(sbn)
        // Entries this device still shows by the log that are gone from the shade were dismissed
        // meanwhile.
        val shown = live.map { keys[it.key] }.toSet()
        val now = System.currentTimeMillis()
        Logger.async { dao ->
            for (e in dao.visibleNotifications()) if (e.fp !in shown &&
                dao.sourcesOf(e.id).any { it.deviceId == Prefs.intercomId && it.present }) {
                dao.setState(e.id, e.openedAt, now, Prefs.intercomId)
                dao.upsertSource(NotificationSource(e.id, Prefs.intercomId, Prefs.syncName, false, now))
                Board.removed(e.copy(dismissedAt = now))
            }
        }
    }

    override fun onListenerDisconnected() {
        if (instance === this) instance = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (keys.containsKey(sbn.key)) return
        val n = sbn.notification
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = (n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: n.extras.getCharSequence(Notification.EXTRA_TEXT))?.toString() ?: ""
        keys[sbn.key] = Logger.fingerprint(sbn.packageName, title, text)
        Logger.notification(sbn.packageName, NotifType.of(n), title, text, sbn.postTime)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: RankingMap, reason: Int) {
        val fp = keys.remove(sbn.key) ?: return
        val now = System.currentTimeMillis()
        Logger.async { dao ->
            val e = dao.findMatching(fp, 0) ?: return@async
            if (e.dismissedAt != 0L) return@async
            dao.setState(e.id, if (reason == REASON_CLICK) now else e.openedAt, now, Prefs.intercomId)
            dao.upsertSource(NotificationSource(e.id, Prefs.intercomId, Prefs.syncName, false, now))
            Board.removed(e.copy(dismissedAt = now))
        }
    }

    companion object {
        @Volatile
        private var instance: NotificationLogService? = null

        /** One button of a live notification; [reply] when it takes typed text. */
        class LiveAction(val index: Int, val label: String, val reply: Boolean)

        private fun live(fp: String): Notification? {
            val s = instance ?: return null
            val key = s.keys.entries.firstOrNull { it.value == fp }?.key ?: return null
            return s.activeNotifications?.firstOrNull { it.key == key }?.notification
        }

        /** The buttons of the notification with [fp], or null when it no longer shows. */
        suspend fun liveOf(fp: String): List<LiveAction>? = live(fp)?.let { n ->
            (n.actions ?: emptyArray()).mapIndexed { i, a ->
                LiveAction(i, a.title?.toString() ?: "", a.remoteInputs?.isNotEmpty() == true)
            }
        }

        /** Opens the notification with [fp] as a tap in the shade would; false when that fails. */
        fun open(ctx: Context, fp: String): Boolean = try {
            (live(fp)?.contentIntent?.send() != null).also { opened ->
                val now = System.currentTimeMillis()
                if (opened) Logger.async { dao ->
                    dao.findMatching(fp, 0)?.let { dao.setState(it.id, now, it.dismissedAt, it.dismissedBy) }
                }
            }
        } catch (_: Exception) { false }

        fun fireAction(ctx: Context, fp: String, index: Int): Boolean = try {
            live(fp)?.actions?.getOrNull(index)?.actionIntent?.send() != null
        } catch (_: Exception) { false }

        /** Sends [text] through the reply field of button [index]. */
        fun reply(ctx: Context, fp: String, index: Int, text: String): Boolean = try {
            val a = live(fp)?.actions?.getOrNull(index)
            val inputs = a?.remoteInputs
            if (inputs.isNullOrEmpty()) false else {
                val intent = Intent()
                RemoteInput.addResultsToIntent(inputs, intent, Bundle().apply {
                    for (r in inputs) putCharSequence(r.resultKey, text)
                })
                a.actionIntent.send(ctx, 0, intent)
                true
            }
        } catch (_: Exception) { false }

        /** Removes the notification with [fp] from the shade (for sync's dismissals). */
        fun cancel(fp: String): Boolean {
            val s = instance ?: return false
            val key = s.keys.entries.firstOrNull { it.value == fp }?.key ?: return false
            s.cancelNotification(key)
            return true
        }
    }
}
