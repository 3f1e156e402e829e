/*
 * Shows where this device, the user's synced devices and the people who share with it are, as a
 * map of dots and as lists, and lets the user pick one to see its details, ask it for a fresh fix
 * or ring it. The Locations flows seen, own, devices and hidden are collected, and each new value
 * rebuilds the lists and pins. While the screen is in composition it asks Locations to observe,
 * and it stops on leaving. A clock state ticks every ten seconds so the relative times move on.
 * The selected id and the id waiting for ring confirmation are local states shared by the map, the
 * rows, the detail card and the dialog.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.delay
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.location.Locations

/**
 * Where one's own devices and the people who share with this device are. The map is a plain
 * stand-in: the positions as dots on a blank canvas, north up, no tiles.
 */
@Composable
fun LocationsScreen(onBack: () -> Unit, onOpenSettings: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on Unit, so this runs once each time the screen enters composition. The onDispose
    // pairs observe(true) with observe(false), so observing also stops when the user navigates
    // away.
    DisposableEffect(Unit) {
        Locations.observe(true)
        onDispose { Locations.observe(false) }
    }
    // All "ago" texts read this one timestamp, so they recompose together when it ticks.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop is cancelled with the effect when the screen leaves. The ten-second tick means a
    // minute label is at most about ten seconds late.
    LaunchedEffect(Unit) { while (true) { delay(10_000); now.longValue = System.currentTimeMillis() } }
    val seen by Locations.seen.collectAsState()
    val own by Locations.own.collectAsState()
    val devices by Locations.devices.collectAsState()
    val hidden by Locations.hidden.collectAsState()
    // Holds the id of the chosen pin or row, or null for none. Every row, the map and the detail
    // card write it.
    val selected = remember { mutableStateOf<String?>(null) }
    // Holds the id waiting for the user to confirm a ring. A non-null value shows the AlertDialog
    // at the end.
    val confirmRing = remember { mutableStateOf<String?>(null) }

    val siblings = devices.filter { it.sync }.map { it.id }
    // People are the non-sync devices plus every seen id that is not a sibling, with duplicates
    // and hidden ids removed. For example, devices A (sync) and B (not sync) with seen {A, B, C}
    // give siblings [A] and people [B, C].
    val people = (devices.filter { !it.sync }.map { it.id } + seen.keys.filter { it !in siblings })
        .distinct().filter { it !in hidden }
    // Siblings get a row even with no fix. In that case seen[it] is null and SeenRow shows the
    // no-location text.
    val rows = siblings.filter { it !in hidden }.map { ListRow(it, seen[it]) }
    val peopleRows = people.map { ListRow(it, seen[it]) }
    // Own comes first, then the seen entries that are not hidden and that pass
    // Locations.isCurrent. Entries that fail that check leave the map but stay in the lists.
    val pins = (listOfNotNull(own) + seen.values.filter { it.id !in hidden && Locations.isCurrent(it) }).map {
        // The colour is chosen by identity (===), so only the own object gets the first colour.
        Pin(it.id, it.name, it.lat, it.lon, it.accuracy, if (it === own) 0xFF2F6FDE.toInt() else 0xFFD9480F.toInt())
    }

    Scaffold(topBar = {
        GradientTopBar(stringResource(R.string.loc_title), onBack) {
            IconButton(onClick = onOpenSettings, content = LocationsSettingsIcon)
        }
    }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp)) {
            // The set-up prompt shows only when sharing and findable are both off and nothing has
            // been seen. Otherwise the intro line shows.
            if (!Prefs.locationSharing && !Prefs.locationFindable && seen.isEmpty()) item {
                Text(stringResource(R.string.loc_empty_title), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.loc_empty_body), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = onOpenSettings) { Text(stringResource(R.string.loc_set_up)) }
            } else item { Text(stringResource(R.string.loc_intro), style = MaterialTheme.typography.bodySmall) }
            // This check is separate from the branch above, so the permission warning can appear
            // together with either text.
            if (!Locations.hasForeground(ctx)) item {
                Text(stringResource(R.string.loc_needs_permission), color = MaterialTheme.colorScheme.error)
            }
            // The map is skipped when there are no pins, because PinMap's minOf and maxOf throw on
            // an empty list.
            if (pins.isNotEmpty()) item { PinMap(pins, selected.value) { selected.value = it } }
            // Own is matched by id first, then the seen map is tried. s can be null if the entry
            // is gone, and then the card shows only the update button.
            selected.value?.let { id ->
                val s = if (id == own?.id) own else seen[id]
                item {
                    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        // LocationSeenContent returns content that is invoked here with the Card's
                        // column scope.
                        if (s != null) LocationSeenContent(s, s === own, Locations.nameOf(id), selected, now, confirmRing, ctx)(this)
                        // The update button is offered for every entry except this device. The
                        // callback's toast is posted to the main thread, so it can report from any
                        // thread.
                        if (s !== own) TextButton(onClick = {
                            Locations.requestNow(id) { ok ->
                                ctx.toast(ctx.getString(if (ok) R.string.loc_asked else R.string.loc_could_not_reach, Locations.nameOf(id)))
                            }
                        }, modifier = Modifier.padding(horizontal = 8.dp)) { Text(stringResource(R.string.loc_update_location)) }
                    }
                }
            }
            // Tapping "this device" selects own's id, so the detail card above shows it.
            own?.let { o -> item { SeenLine(stringResource(R.string.loc_this_device), ago(now.longValue - o.fixAt)) {
                selected.value = o.id
            } } }
            item { Text(stringResource(R.string.loc_devices), style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 12.dp)) }
            if (rows.isEmpty()) item { Text(stringResource(R.string.loc_no_devices), color = MaterialTheme.colorScheme.outline) }
            // The "d:" and "p:" prefixes keep the keys of the two lists apart in the one
            // LazyColumn, whose item keys must be unique.
            items(rows, key = { "d:" + it.id }) { SeenRow(it, now.longValue) { selected.value = it.id } }
            item { Text(stringResource(R.string.loc_people), style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 12.dp)) }
            if (peopleRows.isEmpty()) item { Text(stringResource(R.string.loc_no_people), color = MaterialTheme.colorScheme.outline) }
            items(peopleRows, key = { "p:" + it.id }) { SeenRow(it, now.longValue) { selected.value = it.id } }
            // Calls setVisible(true) for every hidden id. The button shows only while some id is
            // hidden.
            if (hidden.isNotEmpty()) item {
                TextButton(onClick = { hidden.forEach { Locations.setVisible(it, true) } },
                    content = LocationsShowAllLabel)
            }
        }
    }
    // The dialog sits outside the Scaffold and is shown while an id waits. Dismissing it and
    // pressing Cancel both go through CancelRingAction.
    confirmRing.value?.let { id ->
        val name = Locations.nameOf(id)
        AlertDialog(
            onDismissRequest = CancelRingAction(confirmRing),
            confirmButton = { TextButton(onClick = RingAction(id, confirmRing, ctx, name)) { Text(stringResource(R.string.loc_ring)) } },
            dismissButton = { TextButton(onClick = CancelRingAction(confirmRing)) { Text(stringResource(R.string.loc_cancel)) } },
            title = { Text(stringResource(R.string.loc_ring_title)) },
            text = { Text(stringResource(R.string.loc_ring_body, name)) },
        )
    }
}

/**
 * Shows the row's name with the age of its fix, or the no-location text when the row has no fix.
 */
@Composable
private fun SeenRow(row: ListRow, now: Long, onClick: () -> Unit) =
    SeenLine(Locations.nameOf(row.id), row.seen?.let { ago(now - it.fixAt) } ?: stringResource(R.string.loc_list_item_no_location), onClick)

@Composable
private fun SeenLine(name: String, note: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(name, fontWeight = FontWeight.Medium)
        Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
    }
}

/** The pins as dots scaled into the box around them, with their names to pick one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PinMap(pins: List<Pin>, selected: String?, onPick: (String) -> Unit) {
    // The bounding box of all the pins. The caller guarantees the list is not empty.
    val minLat = pins.minOf { it.lat }; val maxLat = pins.maxOf { it.lat }
    val minLon = pins.minOf { it.lon }; val maxLon = pins.maxOf { it.lon }
    // Both axes use the larger range, with a floor of 0.002 degrees. This keeps a single pin, or
    // pins in one spot, from dividing by zero.
    val span = maxOf(maxLat - minLat, maxLon - minLon, 0.002)
    // Maps a pin into 10%–90% of the box. Latitude is flipped because canvas y grows downward. For
    // example, lats 10.000/10.001 and lons 20.000/20.001 give span 0.002, so x runs from 0.1w to
    // 0.5w and y from 0.9h to 0.5h.
    fun at(p: Pin, w: Float, h: Float) = Offset(
        (w * (0.1 + 0.8 * (p.lon - minLon) / span)).toFloat(), (h * (0.9 - 0.8 * (p.lat - minLat) / span)).toFloat())
    Canvas(Modifier.fillMaxWidth().height(220.dp).background(Color(0xFFE8EEF2))) {
        // The selected pin is drawn with radius 14 px, the others with 9 px.
        for (p in pins) drawCircle(Color(p.color), if (p.id == selected) 14f else 9f, at(p, size.width, size.height))
    }
    // Each pin's name is a button in the pin's colour. Pressing it selects that pin.
    FlowRow {
        pins.forEach { p -> TextButton(onClick = { onPick(p.id) }) { Text(p.name, color = Color(p.color)) } }
    }
}

/** How long ago, in the largest whole unit. */
@Composable
fun ago(ms: Long): String {
    // Integer division floors each unit. 59,999 ms gives 0, shown as now. 90 min shows 1 hour, and
    // 2,879 min shows 1 day. A negative ms also falls to now.
    val min = (ms / 60_000).toInt()
    return when {
        min < 1 -> stringResource(R.string.loc_ago_now)
        min < 60 -> pluralStringResource(R.plurals.loc_ago_minutes, min, min)
        min < 24 * 60 -> pluralStringResource(R.plurals.loc_ago_hours, min / 60, min / 60)
        else -> pluralStringResource(R.plurals.loc_ago_days, min / (24 * 60), min / (24 * 60))
    }
}

/**
 * Wraps an ACTION_VIEW intent for the parsed uri in a system chooser with the given title.
 */
fun systemChooser(uri: String, title: String): Intent =
    Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(uri)), title)

/** Degrees with a dot, whatever the language, as a geo: URI needs them. */
val Locations.Seen.latDeg: String get() = String.format(Locale.ROOT, "%.6f", lat)
/**
 * Six decimal places is about 0.1 m of latitude.
 */
val Locations.Seen.lonDeg: String get() = String.format(Locale.ROOT, "%.6f", lon)

/** Shows a toast from any thread. */
internal fun Context.toast(text: String) {
    // The toast is posted to the main looper even when the caller is already on the main thread,
    // so it shows after the current work finishes.
    Handler(Looper.getMainLooper()).post { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
}
