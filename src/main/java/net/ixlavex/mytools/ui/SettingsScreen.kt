/*
 * Builds the settings screen as a scrolling column of collapsible groups under a top bar with a
 * back action. Each group header adds or removes its fixed index in a list owned by the caller,
 * and a group's content is composed only while that index is present. The general group shows the
 * language setting, a diagnostic-logging switch saved to Prefs, and a button that shares
 * DebugLog.report as plain text through a chooser. The scan callbacks are passed on unchanged to
 * the sync and intercom groups.
 */
package net.ixlavex.mytools.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.DebugLog
import net.ixlavex.mytools.data.Prefs

/**
 * Holds no state: the caller passes in open and decides what a click does, and the whole
 * full-width row is the click target.
 */
@Composable
fun CollapsibleHeader(
    title: String,
    open: Boolean,
    onClick: () -> Unit,
    style: TextStyle = MaterialTheme.typography.labelMedium,
    topPadding: Dp = 8.dp,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(top = topPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all leftover width, so the arrow always sits at the right
        // edge.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = style
        )
        // Shows an up arrow when open and a down arrow when closed.
        Text(if (open) "▴" else "▾", modifier = Modifier.padding(horizontal = 12.dp))
    }
}

/**
 * Has no container of its own, so its items stack inside whatever Column the caller provides, here
 * the one in Group.
 */
@Composable
fun GeneralSettingsContent() {
    LanguageSetting()

    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

    // Diagnose-Logging
    var logging by remember { mutableStateOf(Prefs.diagnosticLogging) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                stringResource(R.string.settings_diag_logging_title),
                fontWeight = FontWeight.Bold
            )
            Text(
                stringResource(R.string.settings_diag_logging_text),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The local state is read from Prefs once, when first composed, because remember has no
        // key. Each toggle writes both the local state, for redraw, and Prefs, for storage. A
        // Prefs change made elsewhere shows only after this content is composed again.
        Switch(checked = logging, onCheckedChange = {
            logging = it
            Prefs.diagnosticLogging = it
        })
    }

    // Diagnose teilen
    val ctx = LocalContext.current
    // The report is built at click time, so it holds the log as it is at that moment.
    OutlinedButton(
        onClick = {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.settings_diag_subject))
                .putExtra(Intent.EXTRA_TEXT, DebugLog.report(ctx))
            ctx.startActivity(Intent.createChooser(send, ctx.getString(R.string.settings_diag_share)))
        },
        modifier = Modifier.padding(top = 8.dp)
    ) { Text(stringResource(R.string.settings_diag_share)) }
    Text(
        stringResource(R.string.settings_diag_share_text),
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * openGroups belongs to the caller; this screen only adds and removes group indexes in it.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    openGroups: SnapshotStateList<Int>,
    onOpenSyncPairScan: () -> Unit,
    onOpenSyncBridgeScan: () -> Unit,
    onOpenIntercomScan: () -> Unit,
    onOpenIntercomBridgeScan: () -> Unit
) {
    // Collapsible section; openGroups holds the indexes of the expanded groups
    @Composable
    fun Group(
        openGroups: SnapshotStateList<Int>,
        index: Int,
        title: String,
        content: @Composable () -> Unit
    ) {
        // Open state is keyed by the group's index, so it does not change with the language.
        val open = index in openGroups
        // The lambda captures the current open value, so it is keyed on open and is rebuilt after
        // each toggle; a stale lambda would add an index that is already present or remove one that
        // is not.
        val onClick: () -> Unit = remember(open, openGroups, index) {
            {
                // Example: with openGroups [0, 3], tapping group 3 sees open true and removes 3,
                // leaving [0]. Recomposition then makes open false and hides the content.
                if (open) {
                    // With an Int list, remove(index) removes the value index, not the element at
                    // that position.
                    openGroups.remove(index)
                } else {
                    // Order in the list does not matter, because only membership is checked.
                    openGroups.add(index)
                }
            }
        }
        CollapsibleHeader(
            title = title,
            open = open,
            onClick = onClick,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            topPadding = 12.dp
        )
        // Closing a group drops its content from composition, so remembered state inside it, such
        // as the logging switch, is read again on reopening.
        if (open) Column(Modifier.padding(top = 8.dp)) { content() }
        // The divider is drawn under each group, open or closed.
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    }

    // The Scaffold padding is applied before verticalScroll, so scrolled content stays below the
    // top bar. The later padding sits inside the scrolled area.
    Scaffold(topBar = { GradientTopBar(stringResource(R.string.home_settings_title), onBack)}) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // The indexes 0 to 6 are fixed literals and are what the caller's list stores.
            // Renumbering them changes which groups reopen from the caller's saved list.
            Group(openGroups, 0, stringResource(R.string.settings_group_general)) {
                GeneralSettingsContent()
            }

            Group(openGroups, 1, stringResource(R.string.home_notifications_title)) {
                NotificationsSettingsContent()
            }
            Group(openGroups, 2, stringResource(R.string.home_calls_title)) {
                CallSettingsContent()
            }
            Group(openGroups, 3, stringResource(R.string.home_sync_title)) {
                SyncSettingsContent(onOpenSyncPairScan, onOpenSyncBridgeScan)
            }
            Group(openGroups, 4, stringResource(R.string.home_intercom_title)) {
                IntercomSettingsContent(onOpenIntercomScan, onOpenIntercomBridgeScan)
            }
            Group(openGroups, 5, stringResource(R.string.home_locations_title)) {
                LocationsSettingsContent()
            }

            Group(openGroups, 6, stringResource(R.string.settings_group_updates)) {
                UpdateSettingsContent()
            }
        }
    }
}
