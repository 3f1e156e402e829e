package net.ixlavex.mytools.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.DateFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotifType
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.data.NotificationSource
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.data.Storage
import net.ixlavex.mytools.service.NotificationLogService
import net.ixlavex.mytools.service.ToastLogService

/** The notification log: filters, live rows that swipe away, then the dismissed ones. */
@Composable
fun NotificationsScreen(onBack: () -> Unit, onOpenSettings: () -> Unit) {
    val itemsState = remember { Logger.dao.notifications() }.collectAsState(initial = emptyList())
    val sources by remember { Logger.dao.sources() }.collectAsState(initial = emptyList())
    val saver = Saver(StringSetSave, StringSetRestore)
    val appFilter = rememberSaveable(saver = saver, init = EmptyStringSetState)
    val typeFilter = rememberSaveable(saver = saver, init = EmptyStringSetState)
    val deviceFilter = rememberSaveable(saver = saver, init = EmptyStringSetState)
    val selected = remember { mutableStateOf<NotificationEntry?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    val items = itemsState.value
    val devicesOf = sources.groupBy { it.entryId }
    val apps = items.map { it.pkg to it.appName }.distinctBy { it.first }.sortedBy { it.second.lowercase() }
    val types = NotifType.all.filter { t -> items.any { it.type == t } }
    val devices = sources.map { it.deviceId to it.deviceName }.distinctBy { it.first }
    // An empty selection means no filter.
    val shown = items.filter { e ->
        (appFilter.value.isEmpty() || e.pkg in appFilter.value) &&
            (typeFilter.value.isEmpty() || e.type in typeFilter.value) &&
            (deviceFilter.value.isEmpty() || devicesOf[e.id].orEmpty().any { it.deviceId in deviceFilter.value })
    }
    val (visible, dismissed) = shown.partition { it.dismissedAt == 0L }

    Scaffold(topBar = {
        GradientTopBar(stringResource(R.string.logs_notifications_title), onBack, actions = {
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.logs_settings_cd))
            }
        })
    }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            LazyColumn(
                Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(16.dp),
                content = NotificationsContent(
                    shown, visible, dismissed, apps, appFilter.value, appFilter, types, typeFilter.value,
                    typeFilter, devices, deviceFilter.value, deviceFilter, itemsState, scope, listState,
                    devicesOf, selected,
                ),
            )
            VerticalScrollbar(listState, Modifier.align(Alignment.CenterEnd))
        }
    }
    selected.value?.let { n -> ActionDialog(n, devicesOf[n.id].orEmpty()) { selected.value = null } }
}

/** Cards asking for the access that logging needs, while it is missing. */
@Composable
fun NotificationsHeader() {
    val ctx = LocalContext.current
    val recheck = rememberOnResume()
    recheck.intValue
    var disclosure by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var after by remember { mutableStateOf<() -> Unit>({}) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (ctx.packageName !in NotificationManagerCompat.getEnabledListenerPackages(ctx)) {
            AccessCard(R.string.access_notification_title, R.string.access_notification_text, R.string.access_grant) {
                disclosure = R.string.access_disclosure_notifications_title to R.string.access_disclosure_notifications_body
                after = { ctx.openSettings(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
            }
        }
        if (!ToastLogService::class.java.name.let { Settings.Secure.getString(ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)?.contains(it) == true }) {
            AccessCard(R.string.access_a11y_title, R.string.access_a11y_toasts_text, R.string.access_open) {
                disclosure = R.string.access_disclosure_toasts_title to R.string.access_disclosure_toasts_body
                after = { ctx.openSettings(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            }
            if (Build.VERSION.SDK_INT >= 33) {
                AccessCard(null, R.string.access_restricted_hint, R.string.access_app_info) {
                    ctx.openSettings(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))
                }
            }
        }
        if (!Storage.isReady(ctx)) StorageAccessCard()
    }
    disclosure?.let { (title, body) ->
        AlertDialog(
            onDismissRequest = { disclosure = null },
            confirmButton = { TextButton({ disclosure = null; after() }) { Text(stringResource(R.string.access_agree_continue)) } },
            dismissButton = { TextButton({ disclosure = null }) { Text(stringResource(R.string.access_not_now)) } },
            title = { Text(stringResource(title)) },
            text = { Text(stringResource(body)) },
        )
    }
}

/** The card for all-files access, which the text files under /sdcard/MyTools need. */
@Composable
fun StorageAccessCard() {
    val ctx = LocalContext.current
    AccessCard(R.string.access_storage_title, R.string.access_storage_text, R.string.access_grant) {
        ctx.openSettings(
            if (Build.VERSION.SDK_INT >= 30) Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${ctx.packageName}"))
            else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
        )
    }
}

/** A counter that grows each time the screen resumes, so access is checked again on return. */
@Composable
fun rememberOnResume(): MutableIntState {
    val count = remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) count.intValue++ }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
    return count
}

@Composable
fun AccessCard(title: Int?, text: Int, button: Int, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            title?.let { Text(stringResource(it), fontWeight = FontWeight.Bold) }
            Text(stringResource(text), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick) { Text(stringResource(button)) }
        }
    }
}

private fun Context.openSettings(intent: Intent) {
    try { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
}

/** The filter panel: closed it names the filter in use, open it offers apps, types and devices. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilterPanel(
    apps: List<Pair<String, String>>, appSel: Set<String>, onApp: (Set<String>) -> Unit,
    types: List<String>, typeSel: Set<String>, onType: (Set<String>) -> Unit,
    devices: List<Pair<String, String>>, deviceSel: Set<String>, onDevice: (Set<String>) -> Unit,
) {
    val expanded = rememberSaveable { mutableStateOf(false) }
    val none = appSel.isEmpty() && typeSel.isEmpty() && deviceSel.isEmpty()
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.fillMaxWidth().clickable(onClick = ToggleExpanded(expanded)), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (none) stringResource(R.string.logs_filter_header_all)
                else stringResource(R.string.logs_filter_header_selected, appSel.size + typeSel.size + deviceSel.size),
                Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
            )
            FilterArrow(expanded)
        }
        if (!expanded.value) return@Column
        Text(
            if (appSel.isEmpty()) stringResource(R.string.logs_filter_apps_all)
            else stringResource(R.string.logs_filter_apps_selected, appSel.size),
            style = MaterialTheme.typography.labelMedium,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((pkg, name) in apps) FilterChip(pkg in appSel, { onApp(appSel.toggle(pkg)) }, { Text(name) })
        }
        if (appSel.isNotEmpty()) TextButton({ onApp(emptySet()) }) { Text(stringResource(R.string.logs_clear_app_filter)) }
        Text(stringResource(R.string.logs_filter_types), style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(typeSel.isEmpty(), { onType(emptySet()) }, { Text(stringResource(R.string.logs_all)) })
            for (t in types) FilterChip(t in typeSel, { onType(typeSel.toggle(t)) }, { TypeBadge(t) })
        }
        if (devices.size > 1) {
            Text(stringResource(R.string.logs_filter_devices), style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(deviceSel.isEmpty(), { onDevice(emptySet()) }, { Text(stringResource(R.string.logs_all)) })
                for ((id, name) in devices) FilterChip(id in deviceSel, { onDevice(deviceSel.toggle(id)) }, { Text(deviceLabel(id, name)) })
            }
        }
    }
}

private fun Set<String>.toggle(v: String) = if (v in this) this - v else this + v

@Composable
private fun deviceLabel(id: String, name: String) =
    if (id == Prefs.intercomId) stringResource(R.string.logs_device_this) else name

/** A row that is dismissed by swiping it a quarter of its width either way. */
@Composable
fun SwipeToDismiss(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val widthPx = remember { mutableFloatStateOf(0f) }
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    Box(
        Modifier.fillMaxWidth()
            .onSizeChanged(SwipeWidthListener(widthPx))
            .offset { IntOffset(offset.value.roundToInt(), 0) }
            .draggable(
                rememberDraggableState { d -> scope.launch { offset.snapTo(offset.value + d) } },
                Orientation.Horizontal,
                onDragStopped = {
                    if (abs(offset.value) > SwipeThreshold(widthPx.floatValue)) onDismiss()
                    offset.animateTo(0f)
                },
            )
    ) { content() }
}

/** One row: type, app and time, then title, text and the devices that show it. */
@Composable
fun EntryContent(entry: NotificationEntry, devices: List<NotificationSource>, modifier: Modifier) {
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TypeBadge(entry.type)
            Text(entry.appName, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(entry.ts)),
                style = MaterialTheme.typography.bodySmall)
        }
        if (entry.title.isNotBlank()) Text(entry.title, fontWeight = FontWeight.Medium)
        if (entry.text.isNotBlank()) Text(entry.text, style = MaterialTheme.typography.bodyMedium)
        if (devices.any { it.deviceId != Prefs.intercomId }) {
            Text(devices.map { deviceLabel(it.deviceId, it.deviceName) }.joinToString(", "),
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun DismissedDivider(count: Int) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f))
        Text(stringResource(R.string.logs_dismissed_divider, count), Modifier.padding(horizontal = 8.dp),
            style = MaterialTheme.typography.labelMedium)
        HorizontalDivider(Modifier.weight(1f))
    }
}

/**
 * What can be done with one entry: open it or use its buttons while it still shows, reply here or
 * on the device that shows it, open the app, dismiss, delete (always confirmed) and stop logging.
 */
@Composable
fun ActionDialog(n: NotificationEntry, sources: List<NotificationSource>, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val confirm = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val replying = remember { mutableStateOf<Reply?>(null) }
    val replyText = remember { mutableStateOf("") }
    val sentTo = remember { mutableStateOf<String?>(null) }
    var live by remember { mutableStateOf<List<NotificationLogService.Companion.LiveAction>?>(null) }
    LaunchedEffect(n.fp) { live = liveOfEntry(n) }
    val pending = confirm.value
    val writing = replying.value
    val device = sentTo.value
    when {
        device != null -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.logs_close)) } },
            title = { Text(stringResource(R.string.logs_sent_to_title)) },
            text = { Text(stringResource(R.string.logs_sent_to_body, device) + "\n" + stringResource(R.string.logs_reply_delivered_note)) },
        )
        pending != null -> AlertDialog(
            onDismissRequest = { actionDialogSetConfirm(confirm, null) },
            confirmButton = { TextButton(ActionDialogConfirmAction(pending, onDismiss)) { Text(stringResource(R.string.logs_delete)) } },
            dismissButton = { TextButton({ actionDialogSetConfirm(confirm, null) }) { Text(stringResource(R.string.logs_cancel)) } },
            title = { Text(stringResource(R.string.logs_delete_title)) },
            text = { Text(pending.first) },
        )
        writing != null -> AlertDialog(
            onDismissRequest = { actionDialogSetReplying(replying, null) },
            confirmButton = {
                TextButton(SendReplyAction(writing, onDismiss, ctx, replyText, sentTo)) { Text(stringResource(R.string.logs_send)) }
            },
            dismissButton = { TextButton({ actionDialogSetReplying(replying, null) }) { Text(stringResource(R.string.logs_cancel)) } },
            title = {
                Text(writing.device?.let { stringResource(R.string.logs_reply_on, it) } ?: stringResource(R.string.logs_reply))
            },
            text = { OutlinedTextField(replyText.value, UpdateReplyText(replyText), Modifier.fillMaxWidth()) },
        )
        else -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.logs_close)) } },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TypeBadge(n.type)
                    Text(n.appName)
                }
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val app = n.appName
                    val actions = live
                    if (actions != null) {
                        DialogItem(R.string.logs_open, ActionDialogOpenLog(ctx, n, onDismiss))
                        for (a in actions) {
                            val label = a.label.ifBlank { stringResource(R.string.logs_action_default) }
                            if (a.reply) DialogItem(label, ActionDialogReplyStart(replyText, ctx, n, a, replying))
                            else DialogItem(label, ActionDialogFireAction(ctx, n, a, onDismiss))
                        }
                    }
                    for (s in sources) if (s.present && s.deviceId != Prefs.intercomId) {
                        DialogItem(stringResource(R.string.logs_reply_on, s.deviceName), StartReply(s, replyText, n, replying))
                    }
                    ctx.packageManager.getLaunchIntentForPackage(n.pkg)?.let { launcher ->
                        DialogItem(R.string.logs_open_app, ActionDialogOpenLauncher(ctx, launcher, onDismiss, app))
                    }
                    if (n.dismissedAt == 0L) {
                        DialogItem(R.string.logs_dismiss, DismissFromAppAction(n, onDismiss))
                        DialogItem(R.string.logs_dismiss_same_title, DismissMatchingAction(n, onDismiss))
                        DialogItem(R.string.logs_dismiss_all_app, DismissPackageAction(n, onDismiss))
                    }
                    DialogItem(R.string.logs_delete, ConfirmDeleteEntryAction(ctx, app, n, confirm))
                    DialogItem(R.string.logs_delete_same_title, ActionDialogDeleteSameTitleConfirm(ctx, app, n, confirm))
                    DialogItem(R.string.logs_delete_same_title_message, ActionDialogDeleteSameTitleAndTextConfirm(ctx, app, n, confirm))
                    DialogItem(R.string.logs_delete_all_app, ActionDialogDeleteAppConfirm(ctx, app, n, confirm))
                    DialogItem(R.string.logs_disable_app, ActionDialogDisableAll(n, onDismiss))
                    DialogItem(R.string.logs_disable_type, ActionDialogDisableType(n, onDismiss))
                    DialogItem(R.string.logs_disable_all_types, ActionDialogDisableAllButToast(n, onDismiss))
                }
            },
        )
    }
}

@Composable
private fun DialogItem(text: Int, onClick: () -> Unit) = DialogItem(stringResource(text), onClick)

@Composable
private fun DialogItem(text: String, onClick: () -> Unit) {
    TextButton(onClick, Modifier.fillMaxWidth()) { Text(text, Modifier.fillMaxWidth()) }
}

fun actionDialogSetConfirm(state: MutableState<Pair<String, () -> Unit>?>, value: Pair<String, () -> Unit>?) {
    state.value = value
}

fun actionDialogSetReplyText(state: MutableState<String>, value: String) {
    state.value = value
}

fun actionDialogSetReplying(state: MutableState<Reply?>, value: Reply?) {
    state.value = value
}

/** Stops logging [types] of the entry's app, then closes the dialog. */
fun actionDialogDisable(n: NotificationEntry, onDismiss: () -> Unit, types: List<String>) {
    Prefs.setLogged(n.pkg, types, false)
    onDismiss()
}

fun actionDialogToast(ctx: Context, msg: String) = ctx.showToast(msg)

fun Context.showToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

/** Starts the app's launcher activity; [onFail] when it cannot be started. */
fun openLauncher(ctx: Context, launcher: Intent, onFail: () -> Unit) {
    try { ctx.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) { onFail() }
}
