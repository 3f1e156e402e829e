package net.ixlavex.mytools.data

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** SharedPreferences-backed settings; the filter state is observable via StateFlow. */
object Prefs {

    private lateinit var sp: SharedPreferences
    /**
     * Stored by migrate(); init migrates whenever the stored version is below 2.
     */
    private const val VERSION = 2

    /**
     * Holds the default FilterState until init() loads the stored one.
     */
    private val _state = MutableStateFlow(FilterState())
    val state: StateFlow<FilterState> = _state

    // Pairing keys → automatic backup
    private val pairingStrings = listOf(
        "icName", "syName", "icId", "icGroup", "syGroup",
        "icBrUrl", "icBrTok", "syBrUrl", "syBrTok",
    )
    private val pairingBools = listOf(
        "icReceive", "syOn", "icBrOn", "syBrOn", "syAutoDismiss",
        "syShade", "sySummary", "icAutoDelSent", "icAutoDelRecv", "icBeep",
    )
    private val pairingInts = listOf("icMinVol")
    private val pairingSets = listOf("icManual", "icSelected", "syManual")
    /**
     * Any change to one of these keys schedules the backup, and only these keys are backed up and
     * restored.
     */
    private val pairingKeys = pairingStrings + pairingBools + pairingInts + pairingSets

    /** Change counter, bumped on every preference change. */
    private val _changes = MutableStateFlow(0)
    /**
     * Incremented for every key change, not just pairing keys; only the count changes, not which
     * key.
     */
    val changes: StateFlow<Int> = _changes
    /**
     * Main looper, so removeCallbacks and postDelayed always act on the same queue.
     */
    private val saveHandler = Handler(Looper.getMainLooper())
    /**
     * Application context, so this singleton holds no Activity.
     */
    private lateinit var appCtx: Context
    /**
     * Skipped while neither group is set, so an unpaired device never writes pairing.json.
     */
    private val savePairing = Runnable {
        if (intercomGroup != null || syncGroup != null) {
            val json = pairingJson().toString(2)
            Logger.background { Storage.writeText(appCtx, "Settings", "pairing.json", json) }
        }
    }

    // Kept in a field: SharedPreferences holds its listeners only weakly
    private val pairingListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        _changes.value += 1
        // Backup-relevant pairing key → save file with 1 s debounce
        if (key in pairingKeys) {
            // Same Runnable instance, so a burst of edits yields one write, 1000 ms after the last
            // edit.
            saveHandler.removeCallbacks(savePairing)
            saveHandler.postDelayed(savePairing, 1000)
        }
    }

    /**
     * Must run before any other member, since sp and appCtx are lateinit. A fresh install has no
     * "version" key, so migrate() also runs then and writes defaultOff {"Ongoing"} and an empty
     * appOff.
     */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        sp = ctx.getSharedPreferences("filter", Context.MODE_PRIVATE)
        sp.registerOnSharedPreferenceChangeListener(pairingListener)
        // Migrate v1 ("unTypes" + "unApps") to v2
        if (sp.getInt("version", 1) < 2) migrate()

        _theme.value = sp.getInt("theme", 0)
        diagLog = sp.getBoolean("diagLog", true)
        _intercomSelected.value = sp.getStringSet("icSelected", emptySet())?.toSet() ?: emptySet()
        // Copies of the returned sets are kept because SharedPreferences sets must not be
        // modified. Without a stored value, defaultOff starts as {"Ongoing"}.
        _state.value = FilterState(
            excludeSelected = sp.getBoolean("exclude", false),
            defaultOff = (sp.getStringSet("defaultOff", setOf("Ongoing")) ?: emptySet()).toSet(),
            appOff = decode(sp.getString("appOff", null)),
            devicesOff = (sp.getStringSet("devicesOff", emptySet()) ?: emptySet()).toSet(),
            enabled = sp.getBoolean("enabled", true),
        )
    }

    // ─── Pairing backup + restore ────────────────────

    /** Snapshot of all pairing keys as JSON (used for backup). */
    private fun pairingJson(): JSONObject {
        val o = JSONObject()
        // If no id is stored yet, this stores one, and that edit schedules another debounced save.
        // apply() updates memory at once, so the loop below reads back the same id.
        o.put("icId", intercomId)   // also creates the UUID if not yet stored
        for (k in pairingStrings) sp.getString(k, null)?.let { o.put(k, it) }
        // Keys never written are left out, so a restore leaves their defaults in place.
        for (k in pairingBools) if (sp.contains(k)) o.put(k, sp.getBoolean(k, false))
        for (k in pairingInts) if (sp.contains(k)) o.put(k, sp.getInt(k, 0))
        // Sets are always written, as an empty array when absent.
        for (k in pairingSets) o.put(k, JSONArray(((sp.getStringSet(k, emptySet()) ?: emptySet()).toList())))
        return o
    }

    /** Restores pairing keys from a backup file; false when the text is missing or not valid JSON. */
    fun restorePairing(text: String?): Boolean {
        // A null text or unparsable JSON returns false without touching any setting.
        val o = try { JSONObject(text ?: return false) } catch (ex: Exception) { return false }
        val e = sp.edit()
        for (k in pairingStrings) if (o.has(k)) e.putString(k, o.getString(k))
        for (k in pairingBools) if (o.has(k)) e.putBoolean(k, o.getBoolean(k))
        for (k in pairingInts) if (o.has(k)) e.putInt(k, o.getInt(k))
        // optJSONArray gives null when the key is missing or not an array, and the stored set then
        // stays as it is.
        for (k in pairingSets) o.optJSONArray(k)?.let { a ->
            e.putStringSet(k, (0 until a.length()).map { a.getString(it) }.toSet())
        }
        // One commit for all restored keys; each changed pairing key still reaches the listener
        // and re-arms the backup save.
        e.apply()
        // Refresh the selection flow too
        _intercomSelected.value = sp.getStringSet("icSelected", emptySet())?.toSet() ?: emptySet()
        return true
    }

    /**
     * v1 "Other" becomes "Ongoing", and "Ongoing" is always off. Each v1 cut-off app gets every
     * type off. Example: unTypes {"Other","Call"}, unApps {"a"} → defaultOff {"Ongoing","Call"},
     * appOff {"a": all types}.
     */
    private fun migrate() {
        val oldTypes = (sp.getStringSet("unTypes", emptySet()) ?: emptySet())
            .map { if (it == "Other") "Ongoing" else it }
        val fresh = NotifType.all.toSet()
        val oldApps = sp.getStringSet("unApps", emptySet()) ?: emptySet()   // v1: cut-off apps
        // Writes VERSION, so init skips migration from then on. The old keys are removed in the
        // same commit.
        sp.edit().putInt("version", VERSION)
            .putStringSet("defaultOff", oldTypes.toSet() + "Ongoing")
            .putString("appOff", encode(oldApps.associateWith { fresh }))
            .remove("unTypes").remove("unApps").apply()
    }

    /**
     * The flow changes first, so observers see the new state before apply() persists it.
     */
    fun update(f: (FilterState) -> FilterState) {
        val next = f(_state.value)
        _state.value = next
        sp.edit().putBoolean("exclude", next.excludeSelected)
            .putStringSet("defaultOff", next.defaultOff)
            .putString("appOff", encode(next.appOff))
            .putStringSet("devicesOff", next.devicesOff)
            .putBoolean("enabled", next.enabled)
            .apply()
    }

    /**
     * Sets whether [types] of [pkg] are logged. Which way the app's set changes
     * depends on [FilterState.excludeSelected].
     */
    fun setLogged(pkg: String, types: Collection<String>, logged: Boolean) = update { st ->
        val cur = st.offTypes(pkg)
        // Example: excludeSelected=false, cur {"Call"}, logged=true → {} ; excludeSelected=true,
        // logged=true → {"Call"} + types.
        val next = if (logged == st.excludeSelected) cur + types else cur - types.toSet()
        st.copy(appOff = st.appOff + (pkg to next))
    }

    /**
     * Inverts the mode and replaces the default and every app's type set by its complement.
     */
    fun switchAll() = update { st ->
        val fresh = NotifType.all.toSet()
        // Example with all types {A,B,C}: defaultOff {A} → {B,C}. Running it twice restores the
        // state while every set holds only known types. Apps absent from appOff keep following
        // defaultOff.
        st.copy(
            excludeSelected = !st.excludeSelected,
            defaultOff = fresh - st.defaultOff,
            appOff = st.appOff.mapValues { fresh - it.value },
        )
    }

    /**
     * Package → JSON array of types, e.g. {"pkg":["Call","Ongoing"]}.
     */
    private fun encode(m: Map<String, Set<String>>): String {
        val o = JSONObject()
        m.forEach { (k, v) -> o.put(k, JSONArray(v.toList())) }
        return o.toString()
    }

    /**
     * null gives an empty map. Malformed text, or a value that is not an array, throws a
     * JSONException.
     */
    private fun decode(s: String?): Map<String, Set<String>> {
        if (s == null) return emptyMap()
        val o = JSONObject(s)
        return o.keys().asSequence().associateWith { k ->
            val arr = o.getJSONArray(k)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        }
    }

    // ─── UI settings (not part of the filter config) ──────────────

    private val _theme = MutableStateFlow(0)
    val theme: StateFlow<Int> = _theme
    /**
     * Flow first, then storage, as in update().
     */
    fun setTheme(mode: Int) { _theme.value = mode; sp.edit().putInt("theme", mode).apply() }

    // ─── Call recording ──────────────────────────────────────────────────
    var callRecording: Boolean
        get() = sp.getBoolean("callRec", true)
        set(v) { sp.edit().putBoolean("callRec", v).apply() }

    /**
     * Defaults to MediaRecorder.AudioSource.VOICE_RECOGNITION when never set.
     */
    var audioSource: Int
        get() = sp.getInt("audioSource", MediaRecorder.AudioSource.VOICE_RECOGNITION)
        set(v) { sp.edit().putInt("audioSource", v).apply() }

    // ─── Intercom ──────────────────────────────────
    var intercomName: String
        get() = sp.getString("icName", null)?.takeIf { it.isNotBlank() } ?: Build.MODEL
        set(v) { sp.edit().putString("icName", v.trim()).apply() }
    /** Own device name in sync; falls back to the device model. */
    var syncName: String
        get() = sp.getString("syName", null)?.takeIf { it.isNotBlank() } ?: Build.MODEL
        set(v) { sp.edit().putString("syName", v.trim()).apply() }

    /** Stable device UUID — names can collide, IDs not. */
    val intercomId: String
        get() = sp.getString("icId", null) ?: UUID.randomUUID().toString()
            .also { sp.edit().putString("icId", it).apply() }

    /** Intercom group; null = not set. */
    var intercomGroup: String?
        get() = sp.getString("icGroup", null)?.takeIf { it.isNotBlank() }
        set(v) { sp.edit().putString("icGroup", v?.trim()).apply() }

    /** Receive messages & play them? */
    var intercomReceive: Boolean
        get() = sp.getBoolean("icReceive", true)
        set(v) { sp.edit().putBoolean("icReceive", v).apply() }

    /** Minimum playback volume. */
    var intercomMinVolume: Int
        get() = sp.getInt("icMinVol", 0)
        set(v) { sp.edit().putInt("icMinVol", v).apply() }

    /** Playback volume boost in dB. */
    var playbackGainDb: Int
        get() = sp.getInt("playGain", 6)
        set(v) { sp.edit().putInt("playGain", v).apply() }

    /** Forces communication audio mode. */
    var forceCommMode: Boolean
        get() = sp.getBoolean("forceComm", false)
        set(v) { sp.edit().putBoolean("forceComm", v).apply() }

    /** Currently selected intercom devices. */
    private val _intercomSelected = MutableStateFlow<Set<String>>(emptySet())
    val intercomSelected: StateFlow<Set<String>> = _intercomSelected
    /**
     * Keeps the flow and "icSelected" in step. As a pairing key, it also schedules a backup.
     */
    fun setIntercomSelected(keys: Set<String>) {
        _intercomSelected.value = keys
        sp.edit().putStringSet("icSelected", keys).apply()
    }

    /** Last known device keys. */
    var intercomKnown: Set<String>
        get() = (sp.getStringSet("icKnown", emptySet()) ?: emptySet()).toSet()
        set(v) { sp.edit().putStringSet("icKnown", v).apply() }

    /** Manually paired intercom devices. */
    var intercomManual: Set<String>
        get() = (sp.getStringSet("icManual", emptySet()) ?: emptySet()).toSet()
        set(v) { sp.edit().putStringSet("icManual", v).apply() }

    var intercomAutoDeleteSent: Boolean
        get() = sp.getBoolean("icAutoDelSent", true)
        set(v) { sp.edit().putBoolean("icAutoDelSent", v).apply() }
    var intercomAutoDeleteReceived: Boolean
        get() = sp.getBoolean("icAutoDelRecv", false)
        set(v) { sp.edit().putBoolean("icAutoDelRecv", v).apply() }

    /** Audible beep per recording. */
    var intercomBeep: Boolean
        get() = sp.getBoolean("icBeep", true)
        set(v) { sp.edit().putBoolean("icBeep", v).apply() }

    // ─── Sync ───────────────────────────────────
    var syncGroup: String?
        get() = sp.getString("syGroup", null)?.takeIf { it.isNotBlank() }
        set(v) { sp.edit().putString("syGroup", v?.trim()).apply() }

    var syncEnabled: Boolean
        get() = sp.getBoolean("syOn", true)
        set(v) { sp.edit().putBoolean("syOn", v).apply() }

    /** Mirror the screen wirelessly? Default off. */
    var wirelessDisplayOn: Boolean
        get() = sp.getBoolean("wfdOn", false)
        set(v) { sp.edit().putBoolean("wfdOn", v).apply() }

    /** Wireless display mode; null = not set. */
    var wirelessDisplayMode: String?
        get() = sp.getString("wfdMode", null)?.takeIf { it.isNotBlank() }
        set(v) { sp.edit().putString("wfdMode", v).apply() }

    /** Manually paired sync devices. */
    var syncManual: Set<String>
        get() = (sp.getStringSet("syManual", emptySet()) ?: emptySet()).toSet()
        set(v) { sp.edit().putStringSet("syManual", v).apply() }

    /** Sync: automatically dismiss known notifications. Default on. */
    var syncAutoDismissKnown: Boolean
        get() = sp.getBoolean("syAutoDismiss", true)
        set(v) { sp.edit().putBoolean("syAutoDismiss", v).apply() }

    /** Sync: also dismiss in the notification shade. Default on. */
    var syncShadeDismiss: Boolean
        get() = sp.getBoolean("syShade", true)
        set(v) { sp.edit().putBoolean("syShade", v).apply() }

    /** Sync: include summary notifications. Default on. */
    var syncSummary: Boolean
        get() = sp.getBoolean("sySummary", true)
        set(v) { sp.edit().putBoolean("sySummary", v).apply() }

    /** IDs of summary notifications. */
    var syncSummaryIds: Set<String>
        get() = (sp.getStringSet("sySummaryIds", emptySet()) ?: emptySet()).toSet()
        set(v) { sp.edit().putStringSet("sySummaryIds", v).apply() }

    // ─── Wide-area bridge ────────────────────
    /** Bridge base URL; empty when not set. */
    var intercomBridgeUrl: String
        get() = sp.getString("icBrUrl", "") ?: ""
        set(v) { sp.edit().putString("icBrUrl", v.trim()).apply() }
    /** Bridge token; empty when not set. */
    var intercomBridgeToken: String
        get() = sp.getString("icBrTok", "") ?: ""
        set(v) { sp.edit().putString("icBrTok", v.trim()).apply() }
    /** Bridge on/off. Default on. */
    var intercomBridgeOn: Boolean
        get() = sp.getBoolean("icBrOn", true)
        set(v) { sp.edit().putBoolean("icBrOn", v).apply() }

    /** Stored bridge pins. */
    var bridgePins: String
        get() = sp.getString("brPins", "") ?: ""
        set(v) { sp.edit().putString("brPins", v).apply() }

    /** Sync bridge URL, token and on/off; like the intercom bridge. */
    var syncBridgeUrl: String
        get() = sp.getString("syBrUrl", "") ?: ""
        set(v) { sp.edit().putString("syBrUrl", v.trim()).apply() }
    var syncBridgeToken: String
        get() = sp.getString("syBrTok", "") ?: ""
        set(v) { sp.edit().putString("syBrTok", v.trim()).apply() }
    var syncBridgeOn: Boolean
        get() = sp.getBoolean("syBrOn", true)
        set(v) { sp.edit().putBoolean("syBrOn", v).apply() }

    /** Last received seq per bridge channel; -1 = none yet. */
    fun bridgeSeq(channel: String): Long = sp.getLong("brSeq_$channel", -1L)
    /**
     * Keyed per channel as "brSeq_<channel>"; not a pairing key, so not backed up.
     */
    fun setBridgeSeq(channel: String, seq: Long) = sp.edit().putLong("brSeq_$channel", seq).apply()

    // ─── Location sharing ─────────────────────

    /** Location sharing on/off. Default off. */
    var locationSharing: Boolean
        get() = sp.getBoolean("locOn", false)
        set(v) { sp.edit().putBoolean("locOn", v).apply() }
    /** Devices the own location is shared with. */
    var locationShareWith: Set<String>
        get() = (sp.getStringSet("locShare", emptySet()) ?: emptySet()).toSet()
        set(v) { sp.edit().putStringSet("locShare", v).apply() }
    /** Update interval in minutes. Default 5. */
    var locationIntervalMin: Int
        get() = sp.getInt("locEvery", 5)
        set(v) { sp.edit().putInt("locEvery", v).apply() }
    /** Watch duration in seconds. Default 15. */
    var locationWatchSec: Int
        get() = sp.getInt("locWatch", 15)
        set(v) { sp.edit().putInt("locWatch", v).apply() }

    /** Allow remote ringing of this device. Default on. */
    var locationRingAllowed: Boolean
        get() = sp.getBoolean("locRing", true)
        set(v) { sp.edit().putBoolean("locRing", v).apply() }

    /** Known location devices. */
    var locationDevices: Set<String>
        get() = (sp.getStringSet("locDevices", emptySet()) ?: emptySet()).toSet()
        set(v) { sp.edit().putStringSet("locDevices", v).apply() }

    /** Last seen locations, serialized; empty when none. */
    var locationSeen: String
        get() = sp.getString("locSeen", "") ?: ""
        set(v) { sp.edit().putString("locSeen", v).apply() }
    /** Own last location advert. */
    var locationLastAdvert: String
        get() = sp.getString("locLast", "") ?: ""
        set(v) { sp.edit().putString("locLast", v).apply() }
    /** Hidden members. */
    var locationHidden: Set<String>
        get() = (sp.getStringSet("locHidden", emptySet()) ?: emptySet()).toSet()
        set(v) { sp.edit().putStringSet("locHidden", v).apply() }

    /** Location consent given. Default off. */
    var locationConsented: Boolean
        get() = sp.getBoolean("locConsent", false)
        set(v) { sp.edit().putBoolean("locConsent", v).apply() }

    /** Location request state; empty when not set. */
    var locationRequested: String
        get() = sp.getString("locAsked2", "") ?: ""
        set(v) { sp.edit().putString("locAsked2", v).apply() }

    /** Findable by location requests. Default off. */
    var locationFindable: Boolean
        get() = sp.getBoolean("locFind", false)
        set(v) { sp.edit().putBoolean("locFind", v).apply() }

    /** Announced sharing state. Default "00". */
    var locationAnnouncedState: String
        get() = sp.getString("locAnnState", "00") ?: ""
        set(v) { sp.edit().putString("locAnnState", v).apply() }
    /** Time of the last detected movement; 0 = none. */
    var locationMovedAt: Long
        get() = sp.getLong("locMoved", 0L)
        set(v) { sp.edit().putLong("locMoved", v).apply() }
    /** Sharing timestamp; 0 = none. */
    var locationShareTs: Long
        get() = sp.getLong("locShareTs", 0L)
        set(v) { sp.edit().putLong("locShareTs", v).apply() }
    /** Sharing has been announced. */
    var locationAnnounced: Boolean
        get() = sp.getBoolean("locAnnounced", false)
        set(v) { sp.edit().putBoolean("locAnnounced", v).apply() }

    /** SMS import done. */
    var smsImported: Boolean
        get() = sp.getBoolean("smsImported", false)
        set(v) { sp.edit().putBoolean("smsImported", v).apply() }

    // ─── Logging ─────────────────────────────────────────────
    /** Log tree; null = not set. */
    var logTree: String?
        get() = sp.getString("logTree", null)
        set(v) { sp.edit().putString("logTree", v).apply() }

    /** Automatic update check. Default on. */
    var autoUpdate: Boolean
        get() = sp.getBoolean("autoUpdate", true)
        set(v) { sp.edit().putBoolean("autoUpdate", v).apply() }

    /** versionCode of a failed update install; 0 = none. */
    var updateFailedCode: Long
        get() = sp.getLong("updFailCode", 0L)
        set(v) { sp.edit().putLong("updFailCode", v).apply() }

    /** Time of the last failed update install; 0 = none. */
    var updateFailedAt: Long
        get() = sp.getLong("updFailAt", 0L)
        set(v) { sp.edit().putLong("updFailAt", v).apply() }

    /** Diagnostic logging. Default on. */
    var diagnosticLogging: Boolean
        get() = diagLog
        set(v) { diagLog = v; sp.edit().putBoolean("diagLog", v).apply() }

    /**
     * Cached so the getter never reads SharedPreferences. Volatile makes a write on one thread
     * visible to readers on others. Stays true until init() loads the stored value.
     */
    @Volatile
    private var diagLog = true

    // ─── Hibernation dialog dismissed ───────────
    var hibernationDismissed: Boolean
        get() = sp.getBoolean("hibernationDismissed", false)
        set(v) { sp.edit().putBoolean("hibernationDismissed", v).apply() }

    // ─── Vendor settings done ─────────────────────────────
    var vendorSettingsDone: Boolean
        get() = sp.getBoolean("vendorDone", false)
        set(v) { sp.edit().putBoolean("vendorDone", v).apply() }

}
