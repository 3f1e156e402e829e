package net.ixlavex.mytools.data

import android.content.Context

/**
 * Re-adds to the database what the text files under /sdcard/MyTools hold and the database lacks
 * (Logger writes them), and restores the pairing settings from Settings/pairing.json.
 */
object Restore {
    /** Rows added per kind; [skipped] counts file entries the database already had. */
    class Result(val notifications: Int, val sms: Int, val calls: Int, val skipped: Int, val pairing: Boolean)

    /** Works in the background and hands the result to [onDone] there. */
    fun run(ctx: Context, notifications: Boolean, sms: Boolean, calls: Boolean, pairing: Boolean, onDone: (Result) -> Unit) =
        Logger.background {
            val dao = Logger.dao
            var skipped = 0
            /** The entries whose [key] [stored] lacks, once each; the others count as skipped. */
            fun <T> fresh(found: List<T>, stored: List<T>, key: (T) -> T): List<T> {
                val have = stored.map(key).toSet()
                return found.distinctBy(key).let { all -> all.filter { key(it) !in have }.also { skipped += all.size - it.size } }
            }

            // Entries from the files are old ones, so they count as dismissed.
            val n = if (!notifications) emptyList() else fresh(
                lines(ctx, Logger.NOTIFICATIONS, listOf(Logger.ALL_NOTIFICATIONS)).filter { it.second.size >= 5 }.map { (ts, f) ->
                    NotificationEntry(pkg = f[1], appName = f[2], type = f[0], title = f[3], text = f[4], ts = ts,
                        fp = Logger.fingerprint(f[1], f[3], f[4]), dismissedAt = ts)
                },
                dao.allNotifications(),
            ) { it.copy(id = 0, openedAt = 0, dismissedAt = 0, dismissedBy = "") }
            for (id in dao.insertNotifications(n)) {
                dao.upsertSource(NotificationSource(id, Prefs.intercomId, Prefs.syncName, false, System.currentTimeMillis()))
            }

            val s = if (!sms) emptyList() else fresh(
                lines(ctx, Logger.SMS).filter { it.second.size >= 2 }.map { (ts, f) -> SmsEntry(sender = f[0], ts = ts, body = f[1]) },
                dao.allSms(),
            ) { it.copy(id = 0) }
            dao.insertSmsList(s)

            // A call's line holds direction, number, name, duration in seconds and the file name of
            // its recording under Calls; calls compare without the recording.
            val c = if (!calls) emptyList() else fresh(
                lines(ctx, Logger.CALLS).filter { it.second.size >= 5 }.map { (ts, f) ->
                    CallEntry(name = f[2], number = f[1], direction = f[0], ts = ts, durationSec = f[3].toLongOrNull() ?: 0,
                        audioPath = f[4].takeIf { it.isNotEmpty() }?.let { Storage.fileFor(ctx, Logger.CALLS, it) })
                },
                dao.allCalls(),
            ) { it.copy(id = 0, audioPath = null) }
            dao.insertCalls(c)

            val paired = pairing && Prefs.restorePairing(Storage.readText(ctx, "Settings", "pairing.json"))
            onDone(Result(n.size, s.size, c.size, skipped, paired))
        }

    /** The parsed lines of [names] (every .txt file of [dir] when null). */
    private fun lines(ctx: Context, dir: String, names: List<String>? = null) =
        (names ?: Storage.listFiles(ctx, dir).filter { it.endsWith(".txt") }).flatMap { name ->
            (Storage.readText(ctx, dir, name) ?: "").lineSequence().mapNotNull { Logger.parse(it) }.toList()
        }
}
