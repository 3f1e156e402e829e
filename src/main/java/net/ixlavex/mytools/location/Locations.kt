/*
 * Shares this device's position with the user's own devices, which are those known through the
 * sync group, and with opted-in people reached through intercom, and keeps what other devices
 * report. Peer lists enter through noteDevices into the copy-on-write stored map and the devices
 * flow. Incoming headers pass through handle to received, noteInfo and info. Own fixes from
 * LocationManager listeners go through noteFix, consider and advertise to sendLocation and sendTo,
 * which try direct peers first and then the bridge. Fix, tracking, lease and save work is
 * serialized on one HandlerThread, while sending runs on a cached pool. init, start, keepAlive or
 * applySettings must run first to set appCtx.
 */
package net.ixlavex.mytools.location

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.ixlavex.mytools.data.DebugLog
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Bridge
import net.ixlavex.mytools.intercom.Intercom
import net.ixlavex.mytools.intercom.IntercomCrypto
import net.ixlavex.mytools.intercom.IntercomService
import net.ixlavex.mytools.intercom.Peer
import net.ixlavex.mytools.intercom.SyncCrypto
import net.ixlavex.mytools.sync.Sync
import org.json.JSONArray
import org.json.JSONObject

/**
 * Location sharing: own devices (findable) and opted-in people (sharing).
 */
object Locations {

    // --- Runtime lists, observed by the UI ---------------------------------

    data class Device(
        val id: String,
        val intercomName: String,
        val syncName: String,
        val intercom: Boolean,
        val sync: Boolean,
        val locOn: Boolean = false, // the device shares its location
        val findOn: Boolean = false, // the device is findable
        val sibs: Set<String> = emptySet(), // sibling ids this device reported (link graph edges)
    ) {
        /** Name from the side the device is known by, the other one as fallback, else a short id. */
        val name: String get() = (if (sync) syncName.ifEmpty { intercomName }
            else intercomName.ifEmpty { syncName }).ifEmpty { id.take(8) }
    }

    /**
     * One position of one device as last known here: the sender's fix and battery, or the own fix
     * for the self line. battery is -1 when unknown, and receivedAt is local wall-clock time when
     * it arrived.
     */
    data class Seen(
        val id: String,
        val name: String,
        val lat: Double,
        val lon: Double,
        val accuracy: Float,
        val fixAt: Long,
        val battery: Int,
        val charging: Boolean,
        val receivedAt: Long,
        /** Wall-clock time of the sender's last move. */
        val movedAt: Long = 0,
    )

    /** Known intercom and sync peers. */
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    /**
     * Always emitted sorted by lowercase display name, both after loading and after each
     * publishDevices.
     */
    val devices: StateFlow<List<Device>> = _devices
    /**
     * Keyed by sender id; the whole map is replaced on each change so the StateFlow emits, and it
     * is persisted through scheduleSave.
     */
    private val _seen = MutableStateFlow<Map<String, Seen>>(emptyMap())
    val seen: StateFlow<Map<String, Seen>> = _seen

    /** My own current reading for the self line. */
    private val _own = MutableStateFlow<Seen?>(null)
    /**
     * Written only by noteFix; its movedAt stays at the default 0.
     */
    val own: StateFlow<Seen?> = _own

    /**
     * A position counts as current unless a sibling of that device reported a later move. Example:
     * superseded time 1000 and movedAt 900 gives false; with no entry the threshold is 0, so any
     * position is current.
     */
    fun isCurrent(s: Seen): Boolean = s.movedAt >= (_supersedes.value[s.id] ?: 0L)

    private const val TAG = "MyToolsLocations"

    // --- Wiring ---------------------------------------------------------------

    private val thread = HandlerThread("mytools-location").apply { start() }
    /**
     * Dedicated looper for fix acquisition, tracking listeners, leases and saves; waiters,
     * acquiring, cached and observers are only touched from it.
     */
    internal val handler = Handler(thread.looper)
    /**
     * Runs sendTo bodies, bridge fetches and the ring tone, so blocking network waits and sleeps
     * stay off the handler thread.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * lateinit: reading it before any of init, start, keepAlive or applySettings has set it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appCtx: Context

    /**
     * Copy-on-write: writers copy it, change the copy and swap it in through publishDevices, so
     * readers never see a half-built map.
     */
    private var stored = LinkedHashMap<String, Device>()
    /**
     * Online peer ids seen at the previous noteDevices call; the difference finds peers that just
     * came online.
     */
    private var lastOnline = emptySet<String>()
    /**
     * elapsedRealtime of the last introduction per peer, for the one-minute cooldown in introduce.
     */
    private val introduced = ConcurrentHashMap<String, Long>()
    /**
     * elapsedRealtime per peer of the last answerWho reply, checked against a 10 s window.
     */
    private val answered = ConcurrentHashMap<String, Long>() // who-asked answers, cooldown
    private var statusSentAt = -1_000_000L

    /**
     * Per device id, the highest move time that any of its siblings announced together with its
     * own position; it only grows and is saved with the positions.
     */
    private val _supersedes = MutableStateFlow<Map<String, Long>>(emptyMap())

    /** Per device id: the move time up to which its positions are superseded by a sibling's. */
    val superseded: StateFlow<Map<String, Long>> = _supersedes

    /** Callbacks waiting for a one-shot fix. */
    private val waiters = ArrayList<(Location?) -> Unit>()
    /**
     * True while acquire is sampling, so further requestFix calls only join the waiters.
     */
    private var acquiring = false
    /**
     * Token for the timeout post, so endSampling can remove exactly that callback.
     */
    private val timeoutToken = Any()

    // --- Sharing state ----------------------------------------------------------

    val wantsBridge: Boolean get() = Prefs.locationSharing || Prefs.locationFindable || observing
    /**
     * Needs a switch on and at least one group configured to carry the messages.
     */
    val wantsService: Boolean get() =
        (Prefs.locationSharing || Prefs.locationFindable) &&
            (Prefs.intercomGroup != null || Prefs.syncGroup != null)
    /**
     * Adds the permission check; it gates tracking, advertising, keep-alive alarms and the lease
     * fixes.
     */
    val sharingNow: Boolean get() = wantsService && hasForeground(appCtx)

    /** Effective switches: enabled and location permission granted. */
    private val asPeople get() = Prefs.locationSharing && hasForeground(appCtx)
    /**
     * Like asPeople: the stored switch counts only while foreground location permission is held.
     */
    private val asFindable get() = Prefs.locationFindable && hasForeground(appCtx)

    /** My own devices: those known through the sync group. */
    fun siblingIds(): List<String> = stored.values.filter { it.sync }.map { it.id }
    /**
     * Any device known through sync is mine, even if intercom also knows it.
     */
    private fun isSibling(id: String) = stored[id]?.sync == true

    /**
     * Union of both audiences without double counting. Example: findable with siblings A and B,
     * sharing with targets B and C, gives A, B, C, so 3.
     */
    fun recipientCount(): Int =
        ((if (asFindable) siblingIds() else emptyList()) +
            (if (asPeople) shareTargets() else emptySet())).distinct().size

    /** The share list plus the sharing devices of every person with a device on it. */
    fun shareTargets(): Set<String> {
        // Expands the ticked ids to whole people. Example: list {x}; group [x, y sharing, z not
        // sharing] gives {x, y}.
        val with = Prefs.locationShareWith
        if (with.isEmpty()) return emptySet()
        val result = HashSet<String>(with)
        for (person in peopleGroups()) {
            // Groups with no ticked device add nothing; a ticked id stays a target even when it
            // does not share.
            if (person.isEmpty() || person.none { it.id in with }) continue
            person.filter { it.locOn }.forEach { result.add(it.id) }
        }
        return result
    }

    /**
     * Recomputes the people grouping on every call.
     */
    private fun isShared(id: String) = shareTargets().contains(id)

    /**
     * Ids hidden from the map; also left out of watchIds and persisted in Prefs.locationHidden.
     */
    private val _hidden = MutableStateFlow<Set<String>>(emptySet())
    val hidden: StateFlow<Set<String>> = _hidden

    /** A person: intercom devices linked by their reported siblings. */
    class Person(
        val name: String?, // shared name words, null: nothing in common
        val devices: List<Device>,
        val ticked: Boolean, // a device is on the share list
    ) {
        /**
         * Example: name "Home" with devices "Home phone" and "Home tablet" gives "Home (Home
         * phone, Home tablet)"; without a name only the device names are listed.
         */
        val title: String get() = name?.let { "$it (${devices.joinToString { d -> d.name }})" }
            ?: devices.joinToString { it.name }
    }

    /** Intercom-only devices grouped by the sibling links they report (union-find). */
    private fun peopleGroups(): List<List<Device>> {
        // Only devices known solely through intercom; my own devices never form a person.
        val people = stored.values.filter { !it.sync && it.intercom }
        val parent = HashMap<String, String>()
        fun find(a: String): String {
            // Walks up to the root first.
            var r = a; while (parent[r] != r) r = parent[r]!!
            // Then points every node on the path straight at the root (path compression).
            var c = a; while (parent[c] != r) { val n = parent[c]!!; parent[c] = r; c = n }
            return r
        }
        // Every device starts as its own root.
        people.forEach { parent[it.id] = it.id }
        // A link in either direction joins two devices; reported ids that are not intercom-only
        // people are ignored.
        for (p in people) for (s in p.sibs) if (parent.containsKey(s))
            parent[find(s)] = find(p.id)
        // Each group is sorted by lowercase name; the groups keep the order in which groupBy met
        // their roots.
        return people.groupBy { find(it.id) }.values.map { it.sortedBy { d -> d.name.lowercase() } }
    }

    /** Name words found in more than half of the device names, case insensitive; null: none. */
    private fun personName(group: List<Device>): String? {
        // A single device has no shared name.
        if (group.size < 2) return null
        val words = group.map { it.name.split(*charArrayOf()).filter(String::isNotEmpty) }
        // One lowercase word set per device, so a word repeated within one name counts once.
        val keys = words.map { names -> names.map { it.lowercase() }.toSet() }
        // Each distinct word, shown in the casing of its first appearance, is kept if it appears
        // in more than half the names. Example: with 3 devices a word in 2 gives 4 > 3 and is
        // kept; in 2 of 4 gives 4 > 4 and is dropped. No kept word gives null.
        return (words.flatten().map { it.lowercase() }.distinct())
            .map { key -> words.flatten().first { it.lowercase() == key } to key }
            .filter { (_, key) -> keys.count { key in it } * 2 > group.size }
            .joinToString(" ") { (name, _) -> name }
            .takeIf { it.isNotEmpty() }
    }

    /** People for the settings selector. */
    fun people(): List<Person> {
        // Read once so every group is judged against the same list.
        val with = Prefs.locationShareWith
        return peopleGroups().map { group ->
            val shown = group.filter { it.locOn || it.id in with }
            // Only sharing or already ticked devices are offered; the group counts as ticked when
            // any device is on the list, and groups left with nothing to show are dropped below.
            Person(personName(group), shown, group.any { it.id in with })
        }.filter { it.devices.isNotEmpty() }.sortedBy { it.title.lowercase() }
    }

    /** False while one of my siblings moved after me. */
    private fun latestMover(): Boolean {
        // Compares my recorded move time with each sibling's last seen one; a sibling with no seen
        // position counts as 0. Example: mine 1000 and a sibling at 1200 gives false.
        val mv = Prefs.locationMovedAt
        return stored.values.filter { it.sync }
            .none { (_seen.value[it.id]?.movedAt ?: 0L) > mv }
    }

    // --- Storage -------------------------------------------------------------

    fun init(ctx: Context) {
        // Kept as the application context, so no Activity is held by this singleton.
        appCtx = ctx.applicationContext
        loadDevices()
        // Must run before anything reads seen or the supersede map, since it replaces both.
        loadSeen()
        _hidden.value = Prefs.locationHidden
        // An enabled switch implies consent.
        if (Prefs.locationSharing || Prefs.locationFindable) Prefs.locationConsented = true
        // Merges the peers known right now on a background dispatcher; noteDevices is
        // synchronized, so it cannot interleave with other merges.
        scope.launch {
            noteDevices(Intercom.peers.value, Sync.peers.value)
        }
    }

    /** Fine or coarse location permission. */
    fun hasForeground(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Background location permission; implied before Android 10. */
    fun hasBackground(ctx: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Stored rows are JSON objects; older rows are delimited fields. */
    private fun loadDevices() {
        // Each row is parsed on its own; a row that throws is skipped and the others still load.
        val map = LinkedHashMap<String, Device>()
        for (entry in Prefs.locationDevices) try {
            // The JSON row carries a flags string, where 'i' and 's' mark the intercom and sync
            // sides, plus both names, both switches and the sibling array.
            if (entry.startsWith("{")) {
                val o = JSONObject(entry)
                // The sibling array may be absent, which gives an empty set.
                val f = o.optString(""); val a = o.optJSONArray("")
                val id = o.getString("")
                map[id] = Device(
                    id,
                    o.optString(""),
                    o.optString(""),
                    f.contains('i'),
                    f.contains('s'),
                    locOn = o.optBoolean(""),
                    findOn = o.optBoolean(""),
                    sibs = if (a == null) emptySet()
                        else (0 until a.length()).map { a.optString(it) }.toSet(),
                )
            } else {
                // Delimited rows hold id, flags and name; limit 3 keeps any further delimiters
                // inside the name.
                val parts = entry.split(*charArrayOf(), limit = 3)
                // Shorter rows are dropped; the single name fills both name fields, and the
                // switches and siblings start empty.
                if (parts.size >= 3) map[parts[0]] = Device(
                    parts[0], parts[2], parts[2],
                    parts[1].contains('i'), parts[1].contains('s'),
                )
            }
        } catch (e: Exception) { /* skip */ }
        // Only the rebuilt map is kept, so rows that failed to parse disappear at the next
        // publish.
        stored = map
        _devices.value = map.values.sortedBy { it.name.lowercase() }
    }

    /**
     * Swaps in the map, rewrites every stored row as JSON in the shape loadDevices reads, then
     * emits the sorted list.
     */
    private fun publishDevices(map: LinkedHashMap<String, Device>) {
        stored = map
        Prefs.locationDevices = map.values.map { d ->
            JSONObject()
                .put("", d.id)
                .put("", (if (d.intercom) "" else "") + (if (d.sync) "" else ""))
                .put("", d.intercomName).put("", d.syncName)
                .put("", d.locOn).put("", d.findOn)
                .put("", JSONArray(d.sibs.toList()))
                .toString()
        }.toSet()
        _devices.value = map.values.sortedBy { it.name.lowercase() }
    }

    /**
     * Locks this object like noteInfo does; both copy stored, change the copy and publish, so
     * without the lock one merge could overwrite the other.
     */
    @Synchronized
    internal fun noteDevices(ic: List<Peer>, sy: List<Peer>) {
        val map = LinkedHashMap(stored)
        var changed = false
        // note is called before the || so it runs for every peer even once changed is true.
        for (p in ic) changed = note(map, p, intercom = true) || changed
        for (p in sy) changed = note(map, p, intercom = false) || changed
        if (changed) publishDevices(map)

        // Peers that came online since the last scan get introduced.
        val online = (ic + sy).filter { it.online }.mapNotNull { it.id }
            .filter { it != Prefs.intercomId }.toSet()
        // Example: last scan {a}, now {a, b} gives {b}; peers without an id and my own id never
        // count.
        val newly = online - lastOnline
        // Replaced on every call, so a peer that goes offline and returns is introduced again,
        // subject to the cooldown.
        lastOnline = online
        if (newly.isNotEmpty()) introduce(newly)
    }

    private fun note(map: LinkedHashMap<String, Device>, p: Peer, intercom: Boolean): Boolean {
        // Peers without an id cannot be tracked and are skipped.
        val id = p.id ?: return false
        if (id == Prefs.intercomId) return false
        val old = map[id]
        // A side's name is replaced only by a non-empty name from that side; the side flags only
        // accumulate; switches and siblings come only from noteInfo and are kept.
        val merged = Device(
            id,
            if (intercom && p.name.isNotEmpty()) p.name else old?.intercomName.orEmpty(),
            if (!intercom && p.name.isNotEmpty()) p.name else old?.syncName.orEmpty(),
            intercom = intercom || old?.intercom == true,
            sync = !intercom || old?.sync == true,
            locOn = old?.locOn == true, findOn = old?.findOn == true, sibs = old?.sibs.orEmpty(),
        )
        // Data-class equality: an unchanged row reports no change, so nothing is written.
        if (merged == old) return false
        map[id] = merged
        return true
    }

    /** Siblings get the full info header, others the reduced one; at most once a minute per
     *  peer. */
    private fun introduce(ids: Set<String>) {
        // Nothing is introduced until some state was announced or a share list was ever set.
        if (!Prefs.locationAnnounced && Prefs.locationShareTs == 0L) return
        val now = SystemClock.elapsedRealtime()
        // Example: introduced at 100_000 and now 150_000 gives 50_000, which is not over 60_000,
        // so the peer is skipped; a peer never introduced always passes.
        val fresh = ids.filter { now - (introduced[it] ?: -1_000_000L) > 60_000L }
        if (fresh.isEmpty()) return
        // Recorded before sending, so a failed send also waits out the cooldown.
        fresh.forEach { introduced[it] = now }
        val sibsOf = fresh.filter { isSibling(it) }
        val others = fresh.filter { !isSibling(it) }
        // Siblings get the full header with the share list.
        if (sibsOf.isNotEmpty()) sendTo(sibsOf, infoHeader(true))
        // People are told only while something is announced; a share timestamp alone does not
        // reach them.
        if (others.isNotEmpty() && Prefs.locationAnnounced)
            sendTo(others, infoHeader(false))
    }

    /**
     * Carries the locinfo tag, both effective switches and my sibling ids; every caller passes
     * full = true only for siblings, so the share list stays among my own devices.
     */
    private fun infoHeader(full: Boolean): JSONObject {
        val h = JSONObject()
            .put("", "locinfo")
            .put("", asPeople).put("", asFindable)
            .put("", JSONArray(siblingIds()))
        if (full) h.put("", Prefs.locationShareTs)
            .put("share", JSONArray(Prefs.locationShareWith.toList()))
        return h
    }

    /** Answers a who-asked ping, at most once per peer per 10 s. */
    private fun answerWho(from: String) {
        // Same gate as introduce.
        if (!Prefs.locationAnnounced && Prefs.locationShareTs == 0L) return
        val now = SystemClock.elapsedRealtime()
        // A second ping within 10 s of the last answer is ignored; the time is recorded before the
        // reply is sent.
        if (now - (answered[from] ?: -1_000_000L) < 10_000L) return
        answered[from] = now
        // A sibling gets the full header, anyone else the reduced one.
        sendTo(listOf(from), infoHeader(isSibling(from)))
    }

    /** Asks all known devices for their statuses, at most every 30 s. */
    fun refreshStatus() {
        val now = SystemClock.elapsedRealtime()
        // askedAt is declared below, and its initial value lets the first call through.
        if (now - askedAt < 30_000L) return
        askedAt = now
        // Every stored device, siblings and people alike, is asked; sendTo drops my own id.
        val ids = stored.values.map { it.id }
        if (ids.isNotEmpty()) sendTo(ids, JSONObject().put("", ""))
    }

    /** Repeats my status to all known devices, at most every 20 h. */
    private fun repeatStatus() {
        val now = SystemClock.elapsedRealtime()
        // 20 * 60 * 60_000 = 72_000_000 ms; advertise calls this on each advertisement, so status
        // repeats ride on movement.
        if (now - statusSentAt < 20 * 60 * 60_000L) return
        statusSentAt = now
        val ids = stored.values.map { it.id }
        // sendTo returns at once for an empty list, so either side may be empty.
        sendTo(ids.filter { isSibling(it) }, infoHeader(true))
        sendTo(ids.filter { !isSibling(it) }, infoHeader(false))
    }

    private var askedAt = -1_000_000L

    /**
     * Shares the object lock with noteDevices.
     */
    @Synchronized
    private fun noteInfo(id: String, name: String, loc: Boolean?, find: Boolean?, sibs: Collection<String>?) {
        val old = stored[id]
        // An unknown sender gets a row with the given name on both sides and neither side flag.
        val base = old ?: Device(id, name, name, intercom = false, sync = false)
        // A null switch keeps the known value.
        val merged = base.copy(
            locOn = loc ?: base.locOn,
            findOn = find ?: base.findOn,
            // A missing or empty list keeps the known siblings.
            sibs = if (sibs.isNullOrEmpty()) base.sibs else sibs.filter { it != id }.toSet(),
        )
        // A known, unchanged device is not rewritten; a new one always is.
        if (old != null && merged == old) return
        val map = LinkedHashMap(stored)
        map[id] = merged
        publishDevices(map)
    }

    /**
     * A null array gives an empty list, and empty entries are dropped.
     */
    private fun idsOf(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
            .filter { it.isNotEmpty() }

    /**
     * Falls back from the stored name to the last seen name to the first 8 characters of the id.
     */
    fun nameOf(id: String): String =
        stored[id]?.name ?: _seen.value[id]?.name ?: id.take(8)

    fun setVisible(id: String, visible: Boolean) {
        // Set arithmetic makes repeated calls harmless.
        val h = if (visible) _hidden.value - id else _hidden.value + id
        _hidden.value = h
        Prefs.locationHidden = h
    }

    // --- Wire sending ----------------------------------------------------------

    /**
     * Sends directly to online peers (siblings through sync, others through intercom), one
     * thread per peer, then through the bridge to those not reached, or to all when slot is
     * set. onDone(reached) runs on the pool.
     */
    fun sendTo(ids: Collection<String>, header: JSONObject, slot: Boolean = false,
               onDone: ((Boolean) -> Unit)? = null) {
        // Read on the calling thread and reused as the sender fields.
        val me = Prefs.intercomId
        // My own id and duplicates are dropped.
        val candidates = ids.filter { it != me }.distinct()
        // With nothing to send, onDone(false) runs right away on the caller's thread, not on the
        // pool.
        if (candidates.isEmpty()) return onDone?.invoke(false) ?: Unit
        pool.execute {
            // Crypto is configured before any raw send.
            ensureCrypto()
            // Writes sender id and name into the caller's own object, which every call site builds
            // fresh.
            header.put("fromId", me).put("from", Prefs.intercomName)
            // Concurrent set, since the sender threads add to it at the same time.
            val delivered = ConcurrentHashMap.newKeySet<String>()
            val icPeers = Intercom.peers.value
            val syPeers = Sync.peers.value
            // A sibling is tried directly only through sync and a person only through intercom,
            // and only when online and not reached through a bridge.
            val threads = candidates.mapNotNull { id ->
                val sibling = isSibling(id)
                val icBest = if (!sibling) icPeers.firstOrNull { it.id == id && !it.bridge && it.online } else null
                val syBest = if (sibling) syPeers.firstOrNull { it.id == id && !it.bridge && it.online } else null
                // Devices with no direct peer get no thread and wait for the bridge step.
                if (icBest == null && syBest == null) return@mapNotNull null
                Thread {
                    val h = JSONObject(header.toString()) // one copy per sender thread
                    val ok = if (icBest != null) Intercom.sendRaw(icBest.host, icBest.port, h)
                        else Sync.sendRaw(syBest!!.host, syBest.port, h)
                    if (ok) delivered.add(id)
                }.also { it.start() }
            }
            // All direct attempts finish before the bridge step, so delivered is complete when
            // remaining is computed.
            threads.forEach { it.join() }
            // Bridge channel by the side the device is known on.
            val remaining = candidates.filter { slot || it !in delivered }
            // The channel follows how stored knows the device, with sync taking priority; an
            // unusable channel or an unknown device gives a null key.
            val byChannel = remaining.groupBy { id ->
                val d = stored[id]
                when {
                    d?.sync == true -> Sync.bridgeChannel.takeIf { it.usable }
                    d?.intercom == true -> Intercom.bridgeChannel.takeIf { it.usable }
                    else -> null
                }
            }
            for ((channel, chIds) in byChannel) {
                // Ids under the null key cannot be bridged and stay undelivered.
                if (channel == null) continue
                // A slot id derived from my id is passed only in slot mode.
                val slotId = if (slot) channel.crypto.slotId(me) else null
                // A fresh copy of the header with an empty payload; one success marks the whole
                // group delivered.
                if (Bridge.post(channel, JSONObject(header.toString()), ByteArray(0), chIds, slotId))
                    delivered.addAll(chIds)
            }
            if (Prefs.diagnosticLogging) {
                val msg = "sent " + header.optString("") + "" + candidates.size +
                    " device(s), reached " + delivered.size
                Log.i(TAG, msg)
                DebugLog.add('I', TAG, msg)
            }
            // True when at least one candidate was reached by either path.
            onDone?.invoke(delivered.isNotEmpty())
        }
    }

    private fun ensureCrypto() {
        // Each side is configured once, and only when its group exists.
        if (!IntercomCrypto.configured && Prefs.intercomGroup != null)
            IntercomCrypto.configure(Prefs.intercomGroup)
        if (!SyncCrypto.configured && Prefs.syncGroup != null)
            SyncCrypto.configure(Prefs.syncGroup)
    }

    /**
     * Position header: coordinates, accuracy, fix time, move time, battery, and send time in
     * wall-clock ms.
     */
    private fun locationHeader(loc: Location, forPeople: Boolean): JSONObject {
        // Battery is read fresh for every header.
        val (battery, charging) = battery()
        return JSONObject()
            .put("", "")
            .put("lat", loc.latitude).put("lon", loc.longitude)
            .put("", loc.accuracy.toDouble())
            .put("fix", loc.time)
            // Move time, the fix time when none is recorded.
            .put("", Prefs.locationMovedAt.takeIf { it > 0 } ?: loc.time)
            .put("", battery).put("", charging)
            .put("", System.currentTimeMillis())
            .apply { if (forPeople) put("", JSONArray(siblingIds())) }
    }

    /** Siblings and other devices get separate headers. */
    internal fun sendLocation(ids: Collection<String>, loc: Location, slot: Boolean) {
        // Siblings get the header without my sibling list; people get it with the list, which lets
        // them group my devices and mark older positions of my other devices as superseded.
        val sibs = ids.filter { isSibling(it) }
        val others = ids.filter { !isSibling(it) }
        if (sibs.isNotEmpty()) sendTo(sibs, locationHeader(loc, forPeople = false), slot)
        if (others.isNotEmpty()) sendTo(others, locationHeader(loc, forPeople = true), slot)
    }

    /**
     * registerReceiver with a null receiver returns the sticky battery intent without registering
     * anything.
     */
    private fun battery(): Pair<Int, Boolean> {
        val i = appCtx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Example: level 45 on scale 50 gives 90; missing extras give -1.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else -1
        // Full counts as charging.
        return percent to (status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL)
    }

    // --- Receiving ---------------------------------------------------------------

    /** Handles one incoming location message; my own are ignored. */
    fun handle(header: JSONObject, viaSync: Boolean = false) {
        // Every accepted message needs a sender id.
        val from = header.optString("fromId")
        // My own messages and messages without a sender are dropped.
        if (from.isEmpty() || from == Prefs.intercomId) return
        // Dispatch by tag: locset and locrelay are honoured only when viaSync, ring only when
        // Prefs.locationRingAllowed, locreq runs on the handler thread, and unknown tags are
        // ignored.
        when (header.optString("")) {
            "" -> {
                // A position: it is stored first, then the sender's row is updated.
                received(header)
                val sibling = isSibling(from)
                // A sibling's position marks it findable and a person's marks it sharing; null
                // leaves the other switch as it was.
                noteInfo(from, header.optString("from"), loc = if (sibling) null else true,
                    find = if (sibling) true else null, sibs = idsOf(header.optJSONArray("")))
                // A person's position that arrived outside sync is forwarded to my siblings.
                if (!viaSync && !sibling) relay(header)
            }
            "locinfo" -> info(from, header, viaSync)
            "" -> answerWho(from)
            "locstop" -> { forget(from); if (!viaSync && !isSibling(from)) relay(header) }
            "locreq" -> handler.post { asked(from, header) }
            "locset" -> if (viaSync) remoteSet(header.optString("") == "find", header.optBoolean(""))
            "ring" -> if (Prefs.locationRingAllowed) ringHere()
            "locrelay" -> if (viaSync) relayed(header.optJSONObject(""))
        }
    }

    /** Passes a message from a person's device on to all my siblings. */
    private fun relay(h: JSONObject) {
        // Without siblings there is no one to forward to.
        val sibs = siblingIds()
        if (sibs.isEmpty()) return
        // A copy of the original header is wrapped inside a locrelay message.
        sendTo(sibs, JSONObject().put("", "locrelay").put("", JSONObject(h.toString())))
    }

    /** A person's message, relayed by a sibling. */
    private fun relayed(inner: JSONObject?) {
        // An inner message without a sender gives an empty origin and is dropped.
        val origin = inner?.optString("fromId").orEmpty()
        // Also dropped when it comes from me or from a sibling.
        if (inner == null || origin.isEmpty() ||
            origin == Prefs.intercomId || isSibling(origin)) return
        // Only positions and stops are accepted from a relay; a relayed position marks its origin
        // as sharing.
        when (inner.optString("")) {
            "" -> { received(inner); noteInfo(origin, inner.optString("from"), loc = true, find = null, sibs = idsOf(inner.optJSONArray(""))) }
            "locstop" -> forget(origin)
        }
    }

    private fun info(from: String, h: JSONObject, viaSync: Boolean) {
        // org.json optBoolean returns false for a missing key, so a header without a switch reads
        // as off.
        noteInfo(from, h.optString("from"), h.optBoolean(""), h.optBoolean(""), idsOf(h.optJSONArray("")))
        // Sibling share settings sync by timestamp.
        if (viaSync && h.has("")) {
            // Only a strictly newer timestamp is adopted, so siblings settle on the most recent
            // edit and equal stamps change nothing.
            val ts = h.optLong("")
            // A header with a timestamp but no list leaves the settings unchanged.
            val s = h.optJSONArray("share") ?: return
            if (ts > Prefs.locationShareTs) {
                // My own id is never kept as a share target.
                val newWith = idsOf(s).filter { it != Prefs.intercomId }.toSet()
                // Taken before the list changes, so the diff below finds targets that were
                // dropped.
                val old = shareTargets()
                // Adopt before applying so the diff sees the new set.
                Prefs.locationShareWith = newWith
                Prefs.locationShareTs = ts
                // Dropped targets are told to stop; the service is not restarted.
                applySettings(appCtx, removed = old - shareTargets(), restartService = false)
            }
        }
    }

    /** A sibling's remote switch: turning on needs my consent and location permission,
     *  otherwise it is kept as a request. */
    private fun remoteSet(find: Boolean, on: Boolean) {
        // Also the value stored as a pending request.
        val what = if (find) "find" else "share"
        val current = if (find) Prefs.locationFindable else Prefs.locationSharing
        when {
            // Turning off always works, and it clears a pending request of the same kind.
            !on -> {
                if (Prefs.locationRequested == what) Prefs.locationRequested = ""
                if (!current) return
                if (find) Prefs.locationFindable = false else Prefs.locationSharing = false
                applySettings(appCtx, restartService = true)
            }
            // Already on: nothing to do.
            current -> return
            // Without consent or permission the request is only recorded, replacing any other
            // pending one.
            !Prefs.locationConsented -> Prefs.locationRequested = what
            !hasForeground(appCtx) -> Prefs.locationRequested = what
            else -> {
                // Turned on directly, and a matching pending request is cleared.
                if (Prefs.locationRequested == what) Prefs.locationRequested = ""
                if (find) Prefs.locationFindable = true else Prefs.locationSharing = true
                applySettings(appCtx, restartService = true)
            }
        }
    }

    private fun received(h: JSONObject) {
        val from = h.optString("fromId")
        val fix = h.optLong("fix")
        // Needs both coordinates and a positive fix time.
        if (!h.has("lat") || !h.has("lon") || fix <= 0) return
        val old = _seen.value[from]
        // A sender without a move time counts the fix time as its move time.
        val mv = h.optLong("").takeIf { it > 0 } ?: fix
        // A fix older than the held one keeps the held position.
        val held = old != null && old.fixAt > fix
        // Example: held fix at 1000 and incoming at 900 keeps the held position and move time, but
        // name, battery, charging and receivedAt still update.
        val movedAt = if (held) old!!.movedAt else mv
        val seen = Seen(
            id = from,
            name = h.optString("from").ifEmpty { nameOf(from) },
            lat = if (held) old!!.lat else h.getDouble("lat"),
            lon = if (held) old!!.lon else h.getDouble("lon"),
            accuracy = if (held) old!!.accuracy else h.optDouble("", 0.0).toFloat(),
            fixAt = if (held) old!!.fixAt else fix,
            battery = h.optInt("", -1),
            charging = h.optBoolean(""),
            receivedAt = System.currentTimeMillis(),
            movedAt = movedAt,
        )
        // A new map, so the StateFlow emits.
        _seen.value = _seen.value + (from to seen)
        // The sender's siblings are superseded up to the sender's move time.
        h.optJSONArray("")?.let { know ->
            val map = HashMap(_supersedes.value)
            (0 until know.length()).map { know.optString(it) }
                .filter { it.isNotEmpty() && it != from && it != Prefs.intercomId }
                .forEach { o -> val at = map[o] ?: 0L; if (at < mv) map[o] = mv }
            // Each listed sibling other than the sender and me gets its superseded time raised to
            // the sender's move time, never lowered. Example: 500 with move time 800 gives 800;
            // move time 400 leaves 500.
            _supersedes.value = map
        }
        // Debounced, so a burst of positions gives one write.
        scheduleSave()
    }

    /**
     * An unknown id changes nothing and schedules no save.
     */
    private fun forget(id: String) {
        if (!_seen.value.containsKey(id)) return
        _seen.value = _seen.value - id
        scheduleSave()
    }

    // --- Own tracking: movement-pushed, rate-capped ---------------------------

    /** Latest own fix. */
    private var cached: Location? = null
    /**
     * Mirrored in Prefs.locationLastAdvert, so the rate limits hold across restarts.
     */
    private var lastAdvertised: Triple<Double, Double, Long>? = null // lat, lon, wall-clock ms
    /**
     * Re-checks the latest cached fix, not the one that scheduled it.
     */
    private val pendingRunnable = Runnable { cached?.let { consider(it, false) } }

    /**
     * Non-null only when at least one provider was registered.
     */
    private var trackListener: LocationListener? = null

    /**
     * Measured on the elapsed-realtime clock, so wall-clock changes do not age a fix.
     */
    private fun ageMs(l: Location) =
        (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000

    /** Caches the fix, unless it is a much worse one from another provider shortly after. */
    internal fun noteFix(l: Location) {
        // Example: cached network fix of 20 m, 5 s old, then a GPS fix of 70 m: 70 > 60 and the
        // provider differs, so it is dropped. A fix from the same provider, or one arriving 20 s
        // or more later, is always taken.
        val c = cached
        cached = if (c == null || ageMs(c) >= 20_000 || l.accuracy <= c.accuracy * 3 ||
            l.provider == c.provider) l else return
        val (battery, charging) = battery()
        // The self line shows the fix time and the battery read now.
        _own.value = Seen(Prefs.intercomId, Prefs.intercomName, l.latitude, l.longitude,
            l.accuracy, l.time, battery, charging, System.currentTimeMillis())
    }

    /** Calls back with a fix no older than maxAgeMs, acquiring one if needed. */
    fun requestFix(timeoutMs: Long, maxAgeMs: Long = 30_000L, cb: (Location?) -> Unit) {
        // Runs on the handler thread, so cached, waiters and acquiring are never raced.
        handler.post {
            val c = cached
            // A fresh enough cached fix answers at once.
            if (c != null && ageMs(c) <= maxAgeMs) { cb(c); return@post }
            waiters.add(cb)
            // A sampling run already in progress keeps its own timeout; this call's timeoutMs is
            // not used.
            if (!acquiring) acquire(timeoutMs)
        }
    }

    /** Ends acquisition and hands the result to all waiters. */
    private fun finishAcquire(result: Location?) {
        // Cleared first, so a callback can start a new run.
        acquiring = false
        // The result still goes through the noteFix filter.
        result?.let(::noteFix)
        // Waiters are copied and cleared before the callbacks run, so a waiter added during them
        // is kept for the next run.
        val done = ArrayList(waiters); waiters.clear()
        for (cb in done) cb(result)
    }

    /** Samples GPS and network until the deadline or a good enough fix; falls back to the
     *  last known location. */
    private fun acquire(timeoutMs: Long) {
        // Without permission all waiters get null at once.
        if (!hasForeground(appCtx)) return finishAcquire(null)
        val lm = appCtx.getSystemService(LocationManager::class.java)
        acquiring = true
        // Only enabled providers are sampled; a failing check counts as disabled.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        var best: Location? = null
        var done = false
        lateinit var listener: LocationListener
        // Runs once even if triggered by a good sample, the timeout and the empty-provider path;
        // with no sample it falls back to the last known fix.
        fun endSampling() {
            if (done) return
            done = true
            handler.removeCallbacksAndMessages(timeoutToken)
            runCatching { lm.removeUpdates(listener) }
            finishAcquire(best ?: lastKnown(lm))
        }
        // Each sample is cached; best keeps the smallest accuracy radius, and 25 m or better ends
        // sampling early.
        listener = LocationListener { loc ->
            noteFix(loc)
            if (best == null || loc.accuracy < best!!.accuracy) best = loc
            if (loc.accuracy <= GOOD_ENOUGH_M) endSampling()
        }
        runCatching {
            // Callbacks arrive on the handler's looper, so they are serialized with the timeout;
            // registration errors are swallowed.
            providers.forEach { lm.requestLocationUpdates(it, 0, 0f, listener, thread.looper) }
        }
        // Nothing to sample: finish with the last known fix.
        if (providers.isEmpty()) return endSampling()
        // The timeout carries the token, so endSampling can remove it.
        handler.postAtTime({ endSampling() }, timeoutToken, SystemClock.uptimeMillis() + timeoutMs)
    }

    /**
     * Newest fix by fix time among GPS, network and passive, counting only fixes under 15 minutes
     * old; any exception gives null.
     */
    private fun lastKnown(lm: LocationManager): Location? = runCatching {
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { lm.getLastKnownLocation(it) }
            .filter { ageMs(it) < 15 * 60_000 }
            .maxByOrNull { it.time }
    }.getOrNull()

    /**
     * Great-circle distance in metres from Location.distanceBetween.
     */
    private fun distance(lat: Double, lon: Double, loc: Location): Float {
        val out = FloatArray(1)
        Location.distanceBetween(lat, lon, loc.latitude, loc.longitude, out)
        return out[0]
    }

    /** Follows movement at the share interval through network (or GPS) plus the passive
     *  provider. */
    private fun startTracking() {
        // Already tracking, or not sharing: nothing to start.
        if (trackListener != null || !sharingNow) return
        val lm = appCtx.getSystemService(LocationManager::class.java)
        var active = 0
        val l = LocationListener { loc -> consider(loc, false) }
        // A failing provider check counts as network off, and GPS is used instead.
        val network = try {
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) { false }
        val provider = if (network) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
        try {
            // minOf caps the time at 60_000 ms, and the interval is at least 1 minute, so updates
            // are asked every 60 s; consider applies the real interval. Updates need a 30 m move.
            lm.requestLocationUpdates(provider,
                minOf(Prefs.locationIntervalMin.coerceAtLeast(1) * 60_000L, 60_000L),
                MIN_MOVE_M, l, thread.looper)
            active++
        } catch (e: Exception) {}
        try {
            // Passive updates reuse fixes that others request, with the same 30 m filter.
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0,
                MIN_MOVE_M, l, thread.looper)
            active++
        } catch (e: Exception) {}
        // Kept only if a registration worked, so a total failure lets the next call try again.
        if (active > 0) trackListener = l
        if (Prefs.diagnosticLogging) {
            val msg = "tracking movement: $active provider(s)"
            Log.i(TAG, msg)
            DebugLog.add('I', TAG, msg)
        }
    }

    private fun stopTracking() {
        // Cleared before removal, so startTracking can register again afterwards.
        trackListener?.let {
            trackListener = null
            runCatching { appCtx.getSystemService(LocationManager::class.java).removeUpdates(it) }
        }
    }

    internal fun consider(loc: Location, force: Boolean) {
        // Nothing is advertised while not sharing.
        if (!sharingNow) return
        val now = System.currentTimeMillis()
        // Falls back to the persisted advertisement after a restart.
        val last = lastAdvertised ?: readLastAdvertised()
        // Movements below the larger of the gate and the (capped) accuracy are ignored.
        val interval = Prefs.locationIntervalMin.coerceAtLeast(1) * 60_000L; val moved = last == null || distance(
            last.first, last.second, loc) >= maxOf(MIN_MOVE_M, loc.accuracy.coerceAtMost(100f))
        if (moved) Prefs.locationMovedAt = now // before sending: the header carries it
        when {
            // Forced calls, the first advertisement and one 24 h after the last always go out,
            // moved or not.
            force || last == null || now - last.third >= KEEP_ALIVE_MS -> advertise(loc)
            // Without movement nothing is sent until the keep-alive.
            !moved -> {}
            // Moved and the interval has passed: send now.
            now - last.third >= interval -> advertise(loc)
            else -> {
                // Moved too soon: one pending re-check at the end of the interval replaces any
                // earlier one. Example: interval 300_000 and last sent 120_000 ms ago gives a
                // 180_000 ms delay.
                handler.removeCallbacks(pendingRunnable)
                handler.postDelayed(pendingRunnable, last.third + interval - now)
            }
        }
    }

    internal fun advertise(loc: Location) {
        // A direct advertisement makes the pending re-check unneeded.
        handler.removeCallbacks(pendingRunnable)
        val adv = Triple(loc.latitude, loc.longitude, System.currentTimeMillis())
        // Stored as "lat,lon,ms", the form readLastAdvertised parses.
        lastAdvertised = adv; Prefs.locationLastAdvert = "${loc.latitude},${loc.longitude},${adv.third}"
        // Siblings while findable, share targets while sharing and the latest mover.
        val sibs = if (asFindable) siblingIds() else emptyList()
        // People hear from me only while no sibling moved after me, so the device that moved last
        // speaks for all of mine.
        val others = if (asPeople && latestMover()) shareTargets() else emptySet()
        // slot = true also posts to the bridge for everyone, reached or not.
        sendLocation(sibs + others, loc, true)
        repeatStatus()
        // Pushes the daily alarm to a day after this advertisement.
        scheduleKeepAlive()
    }

    private fun readLastAdvertised(): Triple<Double, Double, Long>? {
        // Anything other than three parseable parts gives null, which counts as never advertised.
        val v = Prefs.locationLastAdvert.split(',')
        if (v.size != 3) return null
        return Triple(v[0].toDoubleOrNull() ?: return null,
            v[1].toDoubleOrNull() ?: return null, v[2].toLongOrNull() ?: return null)
    }

    // --- Tracked audiences: send now, keep-alive ------------------------------------

    /** Sends a fresh position to the audiences. */
    private fun sendNow() {
        if (!sharingNow) return
        // Wants a fix at most 20 s old, waiting up to 30 s.
        requestFix(FIX_TIMEOUT_MS, 20_000) { loc ->
            if (loc == null) {
                // No fix now: try again within the hour.
                scheduleKeepAliveSoon()
                return@requestFix
            }
            consider(loc, force = true)
        }
    }

    /**
     * Same request code and Intent each time, so scheduling replaces the alarm and cancel finds
     * it.
     */
    private fun keepAliveIntent(ctx: Context) =
        PendingIntent.getBroadcast(ctx, 7,
            Intent(ctx, LocationAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Only while sharing.
     */
    private fun scheduleKeepAlive() {
        if (!sharingNow) return
        val last = lastAdvertised ?: readLastAdvertised()
        // A day after the last advertisement; when overdue, in a minute.
        val due = maxOf((last?.third ?: System.currentTimeMillis()) + KEEP_ALIVE_MS,
            System.currentTimeMillis() + 60_000)
        runCatching {
            // setAndAllowWhileIdle still fires in doze; errors are swallowed.
            appCtx.getSystemService(AlarmManager::class.java)
                .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, keepAliveIntent(appCtx))
        }
    }

    private fun cancelKeepAlive() {
        // Cancels the one alarm that both scheduleKeepAlive and scheduleKeepAliveSoon set.
        runCatching {
            appCtx.getSystemService(AlarmManager::class.java).cancel(keepAliveIntent(appCtx))
        }
    }

    /** Daily alarm: advertises a fresh fix, or retries within the hour. */
    fun keepAlive(ctx: Context, done: () -> Unit) {
        // Sets the context too, since the alarm may come before init.
        appCtx = ctx.applicationContext
        handler.post {
            // done runs on every path, including when sharing is off.
            if (!sharingNow) return@post done()
            // Accepts a fix up to 60 s old and waits up to 25 s.
            requestFix(25_000, 60_000) { loc ->
                if (loc == null) scheduleKeepAliveSoon() else consider(loc, force = true)
                done()
            }
        }
    }

    /**
     * Same PendingIntent, so this one-hour retry replaces the daily alarm.
     */
    private fun scheduleKeepAliveSoon() {
        runCatching {
            appCtx.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60_000L,
                keepAliveIntent(appCtx))
        }
    }

    /** Sends the fix to the leases that are due: at their pace, and once a minute or after a
     *  small move. */
    internal fun pushToLeases(loc: Location) {
        // Wall-clock time, matching Lease.lastSentAt and expiresAt.
        val now = System.currentTimeMillis()
        // A lease is due at its pace (with 500 ms slack), and then on its first send, after 60 s,
        // or after a 10 m move. Example: every 15_000 and 14_600 ms since the last send passes the
        // pace; if standing still, it sends once a minute.
        val due = leases.filter { (_, l) ->
            now - l.lastSentAt >= l.everyMs - 500 && (l.lastSentAt == 0L ||
                now - l.lastSentAt >= LEASE_HEARTBEAT_MS ||
                distance(l.lastLat, l.lastLon, loc) >= LEASE_MOVE_M)
        }
        if (due.isEmpty()) return
        // Marked sent before sending, whether delivery works or not.
        due.forEach { (_, l) -> l.lastSentAt = now; l.lastLat = loc.latitude; l.lastLon = loc.longitude }
        // slot = false: the bridge is used only for leases not reached directly.
        sendLocation(due.keys, loc, false)
    }

    private var watchListener: LocationListener? = null

    /**
     * Only one watch listener at a time.
     */
    private fun startWatchUpdates() {
        if (watchListener != null) return
        val lm = appCtx.getSystemService(LocationManager::class.java)
        // Updates every 5 s with no distance filter, handed to pushToLeases on the handler thread.
        val l = LocationListener { loc -> handler.post { pushToLeases(loc) } }
        // Only enabled providers are requested.
        var active = false
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (!lm.isProviderEnabled(provider)) continue
                lm.requestLocationUpdates(provider, 5_000L, 0f, l, thread.looper)
                active = true
            } catch (e: Exception) {}
        }
        // Kept only if a provider was registered, so a later call can try again.
        if (active) watchListener = l
    }

    internal fun stopWatchUpdates() {
        // Cleared before removal so startWatchUpdates can register again.
        watchListener?.let {
            watchListener = null
            runCatching { appCtx.getSystemService(LocationManager::class.java).removeUpdates(it) }
        }
    }

    /** Siblings may ask while I am findable; others while I share with them and am the
     *  latest mover. */
    internal fun mayAsk(id: String): Boolean {
        // Siblings depend only on findability.
        if (isSibling(id)) return asFindable
        return asPeople && isShared(id) && latestMover()
    }

    private fun asked(from: String, h: JSONObject) {
        // Requests not allowed now are ignored without reply.
        if (!mayAsk(from)) return
        // Lease length in seconds, capped at 300; zero or negative ends the lease below.
        val dur = h.optInt("lease", 0).coerceAtMost(MAX_LEASE_S)
        if (dur > 0) {
            // Pace defaults to 15 s and is clamped to 5–300 s, then turned into ms.
            val wanted = h.optInt("every", 15).coerceIn(5, MAX_LEASE_S) * 1000L
            val old = leases[from]
            // A renewal extends the expiry and pace but keeps the last sent time and position.
            if (old == null) leases[from] = Lease(System.currentTimeMillis() + dur * 1000L, wanted)
            else { old.expiresAt = System.currentTimeMillis() + dur * 1000L; old.everyMs = wanted }
            startWatchUpdates()
            handler.removeCallbacks(leaseRunnable)
            // leaseRunnable restarts now, so expiry checks and fixes begin at once.
            handler.post(leaseRunnable)
            return
        }
        // Any request without a lease drops the asker's lease.
        leases.remove(from) // no lease: stop; 'now' still gets one reply
        if (h.optBoolean("now"))
            // One reply to this asker only, from a fix at most 10 s old, waiting up to 15 s.
            requestFix(15_000, 10_000) { loc -> if (loc != null) sendLocation(listOf(from), loc, false) }
    }

    // --- Lifecycle of the sending side ------------------------------------------------

    /** Starts tracking and sends a position when the last advertisement is a day old. */
    fun start(ctx: Context) {
        // Kept so later handler work can use it.
        appCtx = ctx.applicationContext
        handler.post {
            // Not sharing: nothing to start.
            if (!sharingNow) return@post
            startTracking()
            scheduleKeepAlive()
            // Send only when stale.
            val last = lastAdvertised ?: readLastAdvertised()
            // Only when the last advertisement is missing or 24 h old; otherwise tracking waits
            // for movement.
            if (last == null || System.currentTimeMillis() - last.third >= KEEP_ALIVE_MS)
                sendNow()
        }
    }

    fun stop() {
        // Stops tracking, watch updates, the pending re-check and the lease loop, and drops all
        // leases; the keep-alive alarm is left in place.
        handler.post { stopTracking(); stopWatchUpdates(); handler.removeCallbacks(pendingRunnable); handler.removeCallbacks(leaseRunnable); leases.clear() }
    }

    /** After a settings change: tell removed devices to stop, announce a changed state, then
     *  restart or stop tracking. */
    fun applySettings(ctx: Context, removed: Collection<String> = emptyList(),
                      restartService: Boolean = false) {
        // Kept so the handler work below can use it.
        appCtx = ctx.applicationContext
        // Runs on the handler thread after earlier posted work.
        handler.post {
            if (removed.isNotEmpty()) {
                // Only people are told to stop; while not sharing it also goes through the bridge
                // to each of them.
                sendTo(removed.filter { !isSibling(it) }, JSONObject().put("", "locstop"), slot = !sharingNow)
                // Removed devices lose their leases at once.
                removed.forEach { leases.remove(it) }
            }
            val sharing = sharingNow
            // Two characters: people switch, then findable switch, each "1" or "0".
            val state = (if (asPeople) "1" else "0") + (if (asFindable) "1" else "0")
            val announced = Prefs.locationAnnouncedState
            // Nothing is announced when the effective state is unchanged.
            if (state != announced) {
                Prefs.locationAnnouncedState = state
                // Opens or closes the gate in introduce and answerWho.
                Prefs.locationAnnounced = state != "00"
                val all = stored.values.map { it.id }
                // A switch turned off: its audience is told to stop.
                if (announced[0] == '1' && state[0] == '0')
                    sendTo(shareTargets().toList(), JSONObject().put("", "locstop"), slot = true)
                if (announced[1] == '1' && state[1] == '0')
                    sendTo(siblingIds(), JSONObject().put("", "locstop"), slot = true)
                // Both switches off: no lease stays active.
                if (state == "00") leases.clear()
                // Every stored device hears the new state, with siblings getting the full header.
                sendTo(all.filter { isSibling(it) }, infoHeader(true))
                sendTo(all.filter { !isSibling(it) }, infoHeader(false))
            }
            if (sharing) {
                // Restarted so the listener picks up a changed interval, and a fresh fix is sent.
                stopTracking(); startTracking(); scheduleKeepAlive(); sendNow()
            } else {
                // Also cancels the alarm and the pending re-check.
                stopTracking(); stopWatchUpdates(); cancelKeepAlive(); handler.removeCallbacks(pendingRunnable)
            }
            if (restartService) {
                // Both refreshes run only when the caller asks for them.
                Bridge.refreshAsync()
                Intercom.reconfigure(appCtx)
            }
            // The notification is refreshed on every call.
            IntercomService.updateNotification(appCtx)
        }
    }

    /** Stores the share list, stops removed targets and tells my siblings. */
    fun setShareWith(ctx: Context, ids: Set<String>) {
        // Taken before the change, for the removed diff.
        val old = shareTargets()
        Prefs.locationShareWith = ids
        // A new timestamp makes siblings adopt this list in info.
        Prefs.locationShareTs = System.currentTimeMillis()
        // Targets dropped by this change are told to stop.
        applySettings(ctx, removed = old - shareTargets())
        val sibs = siblingIds()
        // Siblings get the list together with its timestamp.
        if (sibs.isNotEmpty()) sendTo(sibs, infoHeader(full = true))
    }

    /** A whole person ticked or cleared. */
    fun setPersonShared(ctx: Context, ids: Collection<String>, on: Boolean) {
        // Adds or removes the whole person's ids.
        setShareWith(ctx, if (on) Prefs.locationShareWith + ids else Prefs.locationShareWith - ids)
    }

    // --- Requests to other devices -----------------------------------------------------

    fun requestAdvertise(id: String, find: Boolean, on: Boolean, onDone: (Boolean) -> Unit) =
        sendTo(listOf(id), JSONObject().put("", "locset")
            .put("", if (find) "find" else "share").put("", on), onDone = onDone)

    /** Devices to ask for leases while the map is open: siblings and current positions seen,
     *  plus sharing siblings, without hidden ones. */
    private fun watchIds(): List<String> {
        // Read once so one snapshot filters all ids.
        val hidden = _hidden.value
        // Seen siblings and current positions, plus siblings that share even without a seen
        // position; hidden ids and duplicates are removed.
        return (_seen.value.values.filter { isSibling(it.id) || isCurrent(it) }.map { it.id } +
            stored.values.filter { it.sync && it.locOn }.map { it.id }).filter { it !in hidden }.distinct()
    }

    /**
     * Volatile because wantsBridge reads it from other threads.
     */
    @Volatile private var observing = false
    /**
     * Changed only on the handler thread.
     */
    private var observers = 0
    private val renewRunnable = object : Runnable {
        override fun run() {
            // Once the last map closes the loop stops rescheduling itself.
            if (observers <= 0) return
            val targets = watchIds()
            if (targets.isNotEmpty())
                // Asks for 60 s leases at the chosen pace, at least 5 s.
                sendTo(targets, JSONObject().put("", "locreq")
                    .put("every", Prefs.locationWatchSec.coerceAtLeast(5))
                    .put("lease", LEASE_S))
            // Renewing every 40 s keeps a 60 s lease from lapsing.
            handler.postDelayed(this, RENEW_MS)
        }
    }

    /** Map views are reference counted; while any is open, watched devices are asked for
     *  leases, renewed periodically. When the last closes, the leases are ended. */
    fun observe(on: Boolean) {
        handler.post {
            // The count never drops below zero.
            observers = (observers + if (on) 1 else -1).coerceAtLeast(0)
            // Every open asks statuses, within the 30 s limit.
            if (on) refreshStatus()
            val should = observers > 0
            // Only the first open and the last close go further.
            if (should == observing) return@post
            observing = should
            // wantsBridge depends on observing, so the bridge is refreshed.
            Bridge.refreshAsync()
            handler.removeCallbacks(renewRunnable)
            if (should) {
                // Stored positions from the bridge for the first paint.
                pool.execute { fetchStored() }
                handler.post(renewRunnable)
                if (hasForeground(appCtx))
                    // An empty callback only warms the cached own fix.
                    requestFix(10_000) { }
            } else {
                // Devices with a seen position get a zero lease, which ends their lease for me.
                val targets = _seen.value.keys.toList()
                if (targets.isNotEmpty())
                    sendTo(targets, JSONObject().put("", "locreq").put("lease", 0))
            }
        }
    }

    /** Reads stored bridge messages addressed to me. */
    private fun fetchStored() {
        // Both bridge channels are read.
        for (channel in listOf(Intercom.bridgeChannel, Sync.bridgeChannel)) {
            for (slot in Bridge.slots(channel)) {
                val h = slot.header
                if (h.optString("") != "") continue
                // Only slots whose recipient list names me are used.
                val receipt = h.optJSONArray("")
                val mine = receipt != null && (0 until receipt.length()).any {
                    receipt.optString(it) == Prefs.intercomId }
                // My own posts are skipped; received keeps a newer held fix over an older stored
                // one.
                if (mine && h.optString("fromId") != Prefs.intercomId) received(h)
            }
        }
    }

    /**
     * Without a lease the receiver also drops any lease it holds for me, then replies once.
     */
    fun requestNow(id: String, onDone: (Boolean) -> Unit) =
        sendTo(listOf(id), JSONObject().put("", "locreq").put("now", true), onDone = onDone)

    fun ring(id: String, onDone: (Boolean) -> Unit) =
        sendTo(listOf(id), JSONObject().put("", "ring"), onDone = onDone)

    /**
     * True while a ring is playing.
     */
    private val ringing = AtomicBoolean(false)

    private fun ringHere() {
        // A ring that arrives while one is playing is ignored.
        if (!ringing.compareAndSet(false, true)) return
        pool.execute {
            val am = appCtx.getSystemService(AudioManager::class.java)
            // Alarm stream at full volume while ringing, then back to the previous volume.
            val old = am.getStreamVolume(AudioManager.STREAM_ALARM)
            // A SecurityException is swallowed and the ring plays at the current volume.
            try { am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(
                AudioManager.STREAM_ALARM), 0) } catch (e: SecurityException) {}
            // If the tone cannot be created the loop still waits, silently.
            val tone = try { ToneGenerator(AudioManager.STREAM_ALARM, 100) } catch (e: Exception) { null }
            try {
                // Five 400 ms beeps one second apart.
                repeat(RING_TIMES) {
                    tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
                    Thread.sleep(1000)
                }
            } catch (e: InterruptedException) {
            } finally {
                // Runs on every exit, so the volume is restored and a later ring is allowed.
                tone?.release()
                try { am.setStreamVolume(AudioManager.STREAM_ALARM, old, 0) }
                catch (e: SecurityException) {}
                ringing.set(false)
            }
        }
    }

    // --- Persistence: last known positions ----------------------------------------

    private fun loadSeen() {
        val out = LinkedHashMap<String, Seen>()
        try {
            // An empty preference reads as an empty object.
            val o = JSONObject(Prefs.locationSeen.ifEmpty { "{}" })
            o.keys().forEach { if (it != "") {
                val e = o.getJSONObject(it)
                // A missing required field throws: entries parsed before it are kept and the rest
                // is lost.
                out[it] = Seen(it, e.getString(""), e.getDouble(""), e.getDouble(""),
                    e.optDouble("", 0.0).toFloat(), e.getLong(""), e.optInt("", -1),
                    e.optBoolean(""), e.optLong(""),
                    e.optLong("", e.getLong("")))
            }}
            // Restores the supersede map saved with the positions.
            o.optJSONObject("")?.let { s -> _supersedes.value = s.keys().asSequence()
                .associateWith { s.optLong(it) } }
        } catch (e: Exception) {}
        // Whatever parsed is published, even if parsing stopped early.
        _seen.value = out
    }

    /**
     * Writes every seen position and the supersede map into one JSON string.
     */
    private val saveRunnable = Runnable {
        val o = JSONObject()
        for ((id, s) in _seen.value) o.put(id, JSONObject()
            .put("", s.name).put("", s.lat).put("", s.lon)
            .put("", s.accuracy.toDouble()).put("", s.fixAt)
            .put("", s.battery).put("", s.charging).put("", s.receivedAt)
            .put("", s.movedAt))
        o.put("", JSONObject(_supersedes.value))
        Prefs.locationSeen = o.toString()
    }

    private fun scheduleSave() {
        // Debounce: each call moves the write 2 s later.
        handler.removeCallbacks(saveRunnable)
        handler.postDelayed(saveRunnable, 2000)
    }

    // --- Leases ------------------------------------------------------------------------

    /** Expires leases and keeps fixes coming while any remain. */
    private val leaseRunnable: Runnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // Leases past their expiry are dropped.
            leases.entries.removeIf { it.value.expiresAt <= now }
            if (leases.isEmpty()) {
                // With no leases left the 5 s updates stop.
                stopWatchUpdates()
            } else if (sharingNow) {
                // While sharing, a fix up to 60 s old is forced out to the audiences.
                requestFix(25_000, 60_000) { loc -> if (loc != null) consider(loc, force = true) }
            }
            // Reschedules itself every 40 s, leases or not, until stop or a new request removes
            // it.
            handler.postDelayed(this, RENEW_MS)
        }
    }

    /**
     * Lease held for an asking device: expiry in wall-clock ms, pace in ms, and the last send time
     * and position used by pushToLeases; lastSentAt 0 means never sent.
     */
    private class Lease(var expiresAt: Long, var everyMs: Long,
                        var lastSentAt: Long = 0, var lastLat: Double = 0.0, var lastLon: Double = 0.0)

    /** Active leases for other devices, by id. */
    private val leases = ConcurrentHashMap<String, Lease>()

    // --- Timing constants -------------------------------------------------------------

    private const val MIN_MOVE_M = 30f

    /**
     * 24 * 60 * 60_000 = 86_400_000 ms, a day between keep-alive advertisements.
     */
    const val KEEP_ALIVE_MS = 24 * 60 * 60_000L

    /**
     * How long sendNow waits for a fix.
     */
    private const val FIX_TIMEOUT_MS = 30_000L

    /**
     * A sample this accurate ends acquire early.
     */
    private const val GOOD_ENOUGH_M = 25f

    /**
     * Movement that makes a lease due before its heartbeat.
     */
    private const val LEASE_MOVE_M = 10f

    /**
     * A lease gets a position at least this often, even when standing still.
     */
    private const val LEASE_HEARTBEAT_MS = 60_000L

    /**
     * Lease length asked for while a map is open, longer than the renew period.
     */
    private const val LEASE_S = 60
    /**
     * Upper limit for both the lease length and the pace an asker may set.
     */
    private const val MAX_LEASE_S = 300

    /**
     * Period of both the lease renewal and the lease expiry loop.
     */
    private const val RENEW_MS = 40_000L

    /**
     * Number of beeps per ring.
     */
    private const val RING_TIMES = 5

}
