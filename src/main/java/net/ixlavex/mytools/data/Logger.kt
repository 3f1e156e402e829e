package net.ixlavex.mytools.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.ixlavex.mytools.sync.Board
import net.ixlavex.mytools.ui.toast

/**
 * Records notifications, toasts, SMS and calls: in the database and, while storage access is
 * granted, as lines in the text files under /sdcard/MyTools, which [Restore] reads back.
 * [init] must run once, after Prefs.init, before any other member.
 */
object Logger {
    lateinit var dao: LogDao
        private set
    private lateinit var appCtx: Context

    /** One worker at a time, so database writes (and their duplicate checks) never overlap. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val main = Handler(Looper.getMainLooper())

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        dao = AppDb.create(appCtx).dao()
    }

    /** Runs DAO work off the main thread. */
    fun async(block: (LogDao) -> Unit) {
        scope.launch { block(dao) }
    }

    fun background(block: () -> Unit) {
        scope.launch { block() }
    }

    fun canWriteFiles(ctx: Context) = Storage.isReady(ctx)

    /** The same content gives the same fingerprint on every device. */
    fun fingerprint(pkg: String, title: String, text: String): String =
        UUID.nameUUIDFromBytes("$pkg\u0000$title\u0000$text".toByteArray()).toString()

    /**
     * Logs one notification unless the filter drops it or the same one still shows (then only
     * this device is added to its sources). A toast
     * leaves the screen by itself, so it is stored as dismissed at once.
     */
    fun notification(pkg: String, type: String, title: String, text: String, ts: Long) {
        if (!Prefs.state.value.shouldLog(pkg, type)) return
        val fp = fingerprint(pkg, title, text)
        scope.launch {
            val prev = dao.findMatching(fp, 0)
            if (prev != null && prev.dismissedAt == 0L) {
                dao.upsertSource(NotificationSource(prev.id, Prefs.intercomId, Prefs.syncName, true, ts))
                Board.posted(prev)
                return@launch
            }
            val toast = type == "Toast"
            val e = NotificationEntry(
                pkg = pkg, appName = appName(pkg), type = type, title = title, text = text, ts = ts,
                fp = fp, dismissedAt = if (toast) ts else 0,
            )
            val id = dao.insertNotification(e)
            dao.upsertSource(NotificationSource(id, Prefs.intercomId, Prefs.syncName, !toast, ts))
            val line = line(e.ts, e.type, e.pkg, e.appName, e.title, e.text)
            Storage.append(appCtx, NOTIFICATIONS, ALL_NOTIFICATIONS, line)
            Storage.append(appCtx, NOTIFICATIONS, fileName(e.appName), line)
            Board.posted(e.copy(id = id))
        }
    }

    /** Copies the phone's SMS that are not stored yet, then calls [onDone] on the main thread. */
    fun importSms(ctx: Context, onDone: () -> Unit) {
        scope.launch {
            val found = ArrayList<SmsEntry>()
            // Without SMS access the provider throws: the import then ends with nothing found.
            try {
                ctx.contentResolver.query(
                    Telephony.Sms.CONTENT_URI,
                    arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY),
                    null, null, null,
                )?.use { c ->
                    while (c.moveToNext()) {
                        val number = c.getString(0) ?: ""
                        found += SmsEntry(sender = contactName(ctx, number), ts = c.getLong(1), body = c.getString(2) ?: "")
                    }
                }
            } catch (_: Exception) { }
            val stored = dao.allSms().map { it.copy(id = 0) }.toSet()
            val fresh = found.distinct().filter { it !in stored }.sortedBy { it.ts }
            dao.insertSmsList(fresh)
            for (e in fresh) Storage.append(appCtx, SMS, fileName(e.sender), line(e.ts, e.sender, e.body))
            Prefs.smsImported = true
            main.post(onDone)
        }
    }

    /** Logs an arriving SMS as the import does. */
    fun sms(ctx: Context, number: String, ts: Long, body: String) {
        scope.launch {
            val e = SmsEntry(sender = contactName(ctx, number), ts = ts, body = body)
            dao.insertSms(e)
            Storage.append(appCtx, SMS, fileName(e.sender), line(e.ts, e.sender, e.body))
        }
    }

    /**
     * Logs the call that just ended, the newest row of the phone's call log, with its recording at
     * [audioPath] (null when none was made).
     */
    fun call(ctx: Context, audioPath: String?) {
        scope.launch {
            // The phone writes the row just after the call ends.
            delay(1500)
            val e = try {
                ctx.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE, CallLog.Calls.DURATION),
                    null, null, "${CallLog.Calls.DATE} DESC",
                )?.use { c ->
                    if (!c.moveToFirst()) null
                    else CallEntry(name = c.getString(2) ?: "", number = c.getString(1) ?: "", direction = direction(c.getInt(0)),
                        ts = c.getLong(3), durationSec = c.getLong(4), audioPath = audioPath)
                }
            } catch (_: SecurityException) { null } ?: return@launch
            dao.insertCall(e)
            Storage.append(appCtx, CALLS, fileName(e.name.ifEmpty { e.number }),
                line(e.ts, e.direction, e.number, e.name, e.durationSec.toString(), audioPath?.let { File(it).name } ?: ""))
        }
    }

    /** The call log's type as the calls list reads it. */
    private fun direction(type: Int) = when (type) {
        CallLog.Calls.INCOMING_TYPE -> "Incoming"
        CallLog.Calls.OUTGOING_TYPE -> "Outgoing"
        CallLog.Calls.MISSED_TYPE -> "Missed"
        CallLog.Calls.REJECTED_TYPE -> "Rejected"
        CallLog.Calls.BLOCKED_TYPE -> "Blocked"
        else -> ""
    }

    /** Shows [text] in a toast, from any thread. */
    fun toast(text: String) = appCtx.toast(text)

    /** The contact's name for [number], or the number itself. */
    private fun contactName(ctx: Context, number: String): String = try {
        ctx.contentResolver.query(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon().appendPath(number).build(),
            arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
        )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: number
    } catch (_: Exception) { number }

    private fun appName(pkg: String): String = try {
        val pm = appCtx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Exception) { pkg }

    // ─── Text files: one line per entry, fields separated by tabs ─────────

    const val NOTIFICATIONS = "Notifications"
    const val ALL_NOTIFICATIONS = "AllNotifications.txt"
    const val SMS = "SMS messages"
    const val CALLS = "Calls"

    private fun time() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    private fun fileName(name: String) = name.replace(Regex("[/\\\\:*?\"<>|]"), "_") + ".txt"

    /** The time, then each field with backslash, tab and line breaks escaped. */
    private fun line(ts: Long, vararg fields: String) = (listOf(time().format(Date(ts))) + fields.map {
        it.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")
    }).joinToString("\t") + "\n"

    /** Reads a line written by [line] back: the time and the fields; null when it is not one. */
    fun parse(line: String): Pair<Long, List<String>>? {
        val parts = line.split('\t').map { f ->
            f.replace(Regex("\\\\(.)")) { m ->
                when (m.groupValues[1]) { "t" -> "\t"; "n" -> "\n"; "r" -> "\r"; else -> m.groupValues[1] }
            }
        }
        val ts = try { time().parse(parts[0])?.time } catch (_: Exception) { null } ?: return null
        return ts to parts.drop(1)
    }
}
