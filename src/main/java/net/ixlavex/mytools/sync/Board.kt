package net.ixlavex.mytools.sync

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import net.ixlavex.mytools.App
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.data.NotificationSource
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.service.NotificationLogService
import org.json.JSONArray
import org.json.JSONObject

/**
 * The shared notification board of the sync group. One notification is one entry, matched across
 * devices by its fingerprint; each device that shows it is one of its sources. Changes here go
 * out as events through [Sync.broadcast]; a snapshot catches up a device that was away.
 *
 * Event: `{"k":"post"|"dismiss"|"gone"|"reply", "fp", "dev", …}`; a post adds `devName`, `pkg`,
 * `app`, `type`, `title`, `text`, `ts`. "dismiss" asks the others to dismiss too, "gone" only says
 * the sender no longer shows it; both add `ts` (when). A reply adds `to` (device id) and `reply`.
 * Snapshot: `{"k":"device","dev"}` first, then a post for each notification the sender
 * shows and a "gone" for each it stopped showing within a day.
 */
object Board {
    private const val TAG = "MyToolsBoard"

    /** Dismissals stay in the snapshot for a day. */
    private const val KEEP_MS = 24 * 60 * 60_000L

    val context: Context get() = App.instance

    private val worker = Executors.newSingleThreadExecutor()

    /** Runs [block] on Board's own thread, off the main thread; a failure is logged, not thrown. */
    fun run(block: () -> Unit) {
        worker.execute { try { block() } catch (e: Exception) { Log.w(TAG, "board job failed", e) } }
    }

    private val me get() = Prefs.intercomId

    /** Neither toasts nor this app's own notifications are synced. */
    private fun shared(e: NotificationEntry) = e.type != "Toast" && e.pkg != context.packageName

    private fun post(e: NotificationEntry) = JSONObject().put("k", "post").put("fp", e.fp)
        .put("dev", me).put("devName", Prefs.syncName).put("pkg", e.pkg).put("app", e.appName)
        .put("type", e.type).put("title", e.title).put("text", e.text).put("ts", e.ts)

    private fun dismissal(fp: String, at: Long, kind: String = "dismiss") =
        JSONObject().put("k", kind).put("fp", fp).put("dev", me).put("ts", at)

    // ---- This device's notifications (called by the notification log) ----------------------

    /** A notification was logged here: the others get it. */
    fun posted(e: NotificationEntry) {
        if (shared(e)) Sync.broadcast(listOf(post(e)))
    }

    /** A logged notification left this device's shade: dismissed everywhere with shade dismissal. */
    fun removed(e: NotificationEntry) {
        if (shared(e)) Sync.broadcast(listOf(dismissal(e.fp, e.dismissedAt.takeIf { it > 0 } ?: now(),
            if (Prefs.syncShadeDismiss) "dismiss" else "gone")))
        run { SyncNotifier.refresh() }
    }

    /** Dismissed in this app: here, in the shade and on the other devices. */
    fun dismissFromApp(id: Long) = run { Logger.dao.notification(id)?.let { dismissHere(listOf(it)) } }

    /** All showing notifications of [pkg], or only those titled [title]. */
    fun dismissMatching(pkg: String, title: String?) = run {
        dismissHere(Logger.dao.visibleNotifications().filter { it.pkg == pkg && (title == null || it.title == title) })
    }

    @Synchronized
    private fun dismissHere(list: List<NotificationEntry>) {
        val at = now()
        for (e in list) {
            Logger.dao.setState(e.id, e.openedAt, at, me)
            leave(e.id, me)
            NotificationLogService.cancel(e.fp)
        }
        Sync.broadcast(list.filter(::shared).map { dismissal(it.fp, at) })
        SyncNotifier.refresh()
    }

    /**
     * Asks [deviceId] to answer its notification [fp] with [text]. True when the device can be
     * reached now; the message itself goes out in the background.
     */
    fun relayReply(deviceId: String, fp: String, text: String): Boolean {
        if (!Sync.active || Sync.peers.value.none { it.id == deviceId && it.online }) return false
        Sync.broadcast(listOf(JSONObject().put("k", "reply").put("fp", fp).put("dev", me)
            .put("to", deviceId).put("reply", text)))
        return true
    }

    /** The name shown for a device's sources. */
    fun renameDevice(id: String, name: String) = run {
        Logger.dao.allSources().filter { it.deviceId == id && it.deviceName != name }
            .forEach { Logger.dao.upsertSource(it.copy(deviceName = name)) }
    }

    // ---- The other devices ------------------------------------------------------------------

    fun applyEvents(events: List<JSONObject>) {
        for (ev in events) try { apply(ev) } catch (e: Exception) { Log.w(TAG, "bad event", e) }
        run { SyncNotifier.refresh() }
    }

    private fun apply(ev: JSONObject) {
        val dev = ev.optString("dev")
        val fp = ev.optString("fp")
        if (dev.isEmpty() || dev == me || fp.isEmpty()) return
        when (ev.optString("k")) {
            "reply" -> if (ev.optString("to") == me) replyHere(fp, ev.optString("reply"))
            "post" -> if (Prefs.state.value.acceptsDevice(dev)) shows(dev, ev)
            "dismiss", "gone" -> if (Prefs.state.value.acceptsDevice(dev))
                dismissed(dev, fp, ev.optLong("ts").takeIf { it > 0 } ?: now(), ev.optString("k") == "dismiss")
        }
    }

    /** [dev] shows the notification: a source of the showing entry, which is added if new. */
    @Synchronized
    private fun shows(dev: String, ev: JSONObject) {
        val fp = ev.getString("fp")
        val id = Logger.dao.findMatching(fp, 0)?.takeIf { it.dismissedAt == 0L }?.id
            ?: Logger.dao.insertNotification(NotificationEntry(
                pkg = ev.optString("pkg"), appName = ev.optString("app"), type = ev.optString("type"),
                title = ev.optString("title"), text = ev.optString("text"), ts = ev.optLong("ts"), fp = fp,
            ))
        Logger.dao.upsertSource(NotificationSource(id, dev, ev.optString("devName"), true, now()))
    }

    /**
     * [dev] no longer shows the notification. The entry is dismissed once no device shows it; while
     * it still shows here, only when [dev] dismissed it [everywhere] and auto-dismiss is on, and
     * then it leaves this shade too.
     */
    @Synchronized
    private fun dismissed(dev: String, fp: String, at: Long, everywhere: Boolean) {
        val e = Logger.dao.findMatching(fp, 0) ?: return
        leave(e.id, dev)
        if (e.dismissedAt != 0L) return
        val showing = Logger.dao.sourcesOf(e.id).filter { it.present }
        if (showing.any { it.deviceId == me }) {
            if (!everywhere || !Prefs.syncAutoDismissKnown) return
            leave(e.id, me)
            NotificationLogService.cancel(fp)
        } else if (showing.isNotEmpty()) return
        Logger.dao.setState(e.id, e.openedAt, at, dev)
    }

    private fun leave(entryId: Long, dev: String) {
        Logger.dao.sourcesOf(entryId).find { it.deviceId == dev && it.present }
            ?.let { Logger.dao.upsertSource(it.copy(present = false, updatedAt = now())) }
    }

    /** Answers this device's own notification [fp] through its first reply action. */
    private fun replyHere(fp: String, text: String) {
        val action = runBlocking { NotificationLogService.liveOf(fp) }?.firstOrNull { it.reply } ?: return
        NotificationLogService.reply(context, fp, action.index, text)
    }

    // ---- Snapshots --------------------------------------------------------------------------

    /** What this device shows, and what it stopped showing within a day. */
    fun snapshot(): JSONArray {
        val arr = JSONArray().put(JSONObject().put("k", "device").put("dev", me))
        val mine = Logger.dao.allSources().filter { it.deviceId == me }.associateBy { it.entryId }
        val shown = Logger.dao.visibleNotifications() + Logger.dao.recentNotifications(now() - KEEP_MS)
        for (e in shown.distinctBy { it.id }.sortedByDescending { it.ts }) {
            if (!shared(e)) continue
            val src = mine[e.id]
            if (e.dismissedAt == 0L && src?.present == true) arr.put(post(e))
            else if (e.dismissedAt != 0L && (src != null || e.dismissedBy == me))
                arr.put(dismissal(e.fp, e.dismissedAt, "gone"))
        }
        return arr
    }

    /** Applies another device's snapshot; what it showed before and left out is gone there. */
    fun mergeSnapshot(snapshot: JSONArray) {
        val list = List(snapshot.length()) { snapshot.getJSONObject(it) }
        val head = list.firstOrNull { it.optString("k") == "device" } ?: return
        val dev = head.optString("dev")
        if (dev.isEmpty() || dev == me || !Prefs.state.value.acceptsDevice(dev)) return
        val shown = list.filter { it.optString("k") == "post" }.map { it.optString("fp") }.toSet()
        val gone = Logger.dao.allSources().filter { it.deviceId == dev && it.present }
            .mapNotNull { Logger.dao.notification(it.entryId)?.fp }.filter { it !in shown }
        applyEvents(list + gone.map { JSONObject().put("k", "gone").put("fp", it).put("dev", dev) })
    }

    private fun now() = System.currentTimeMillis()
}
