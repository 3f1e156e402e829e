/*
 * A Compose settings block that edits one bridge configuration, choosing the sync or intercom
 * preference set by the sync flag. Edits to the address, token and enable switch are written
 * straight to Prefs, while the remembered local state drives what is shown. The test button runs
 * Bridge.check on a background thread and shows either the returned error or a success string.
 * Bridge's status, untrusted and pins flows are collected so the certificate card and status line
 * recompose when the bridge updates them. The certificate card is keyed by the host taken from the
 * current URL, so editing the URL changes which pin or refusal is shown.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import net.ixlavex.mytools.App
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Bridge
import net.ixlavex.mytools.intercom.Intercom
import net.ixlavex.mytools.sync.Sync

/**
 * The bridge settings block. [sync] selects whether the sync or the intercom
 * bridge settings are shown and stored.
 */
@Composable
fun BridgeSection(sync: Boolean, onScan: () -> Unit) {
    // Used only by the status line at the end, through Bridge.describe.
    val channel = if (sync) Sync.bridgeChannel else Intercom.bridgeChannel
    // remember has no key, so these three values are read from Prefs only on first composition;
    // after that, this local state is what the controls show.
    var url by remember { mutableStateOf(if (sync) Prefs.syncBridgeUrl else Prefs.intercomBridgeUrl) }
    var token by remember { mutableStateOf(if (sync) Prefs.syncBridgeToken else Prefs.intercomBridgeToken) }
    var on by remember { mutableStateOf(if (sync) Prefs.syncBridgeOn else Prefs.intercomBridgeOn) }
    // Result of the last connection test.
    var status by remember { mutableStateOf<String?>(null) }
    // Recompose on bridge state changes so the status line and the cert card
    // reflect new status, pins and refusals.
    val bridgeStatus by Bridge.status.collectAsState()
    // Both maps are looked up by the host of the current URL and hold fingerprints that
    // Bridge.pretty formats for display.
    val untrustedNow by Bridge.untrusted.collectAsState()
    val pinsNow by Bridge.pins.collectAsState()

    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text(stringResource(R.string.bridge_title), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(R.string.bridge_intro), style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(bottom = 4.dp))

    // Clearing status on each keystroke stops an earlier test result from being shown for an
    // address it was not run against.
    OutlinedTextField(
        value = url,
        onValueChange = {
            url = it; status = null
            if (sync) Prefs.syncBridgeUrl = it else Prefs.intercomBridgeUrl = it
        },
        label = { Text(stringResource(R.string.bridge_address_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    // Same pattern as the address field: local state, a cleared test result and an immediate write
    // to the matching token preference.
    OutlinedTextField(
        value = token,
        onValueChange = {
            token = it; status = null
            if (sync) Prefs.syncBridgeToken = it else Prefs.intercomBridgeToken = it
        },
        label = { Text(stringResource(R.string.bridge_token_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
    )

    Row(modifier = Modifier.padding(top = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onScan) {
            Text("📷 " + stringResource(R.string.bridge_scan_qr))
        }
        // The test is disabled while the address is blank; url and token are copied to locals so
        // the thread checks the values present at click time.
        OutlinedButton(enabled = url.isNotBlank(), onClick = {
            status = App.str(R.string.bridge_testing)
            val u = url
            val tk = token
            Thread {
                // A null result counts as success, because the elvis operator then picks the
                // success string; any other value is shown as the error text.
                val err = Bridge.check(u, tk)
                status = err ?: App.str(R.string.bridge_works)
            }.start()
        }) { Text(stringResource(R.string.bridge_test)) }
    }
    // A null status hides the line, which is the state after any edit or after trusting a cert.
    status?.let { Text(it, style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 4.dp)) }

    // ── Certificate status card ──
    // Two states for the host of the configured URL:
    //  • Untrusted — the host served a cert we refused: offer to trust it.
    //  • Trusted (when previously pinned): show fingerprint + Forget button.
    // When neither fires we render nothing.
    val curHost = Bridge.hostOf(url)
    // If a host is both refused and pinned, the refused branch wins, so the trust offer shows
    // instead of the forget option.
    val untrustedFp = untrustedNow[curHost]
    val trustedFp = pinsNow[curHost]
    if (untrustedFp != null) {
        Text(stringResource(R.string.bridge_cert_refused, curHost, Bridge.pretty(untrustedFp)),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp))
        // Trusting clears status so a failed test message from the refused cert does not linger.
        OutlinedButton(onClick = {
            Bridge.trustRefused(curHost); status = null
        }, modifier = Modifier.padding(top = 4.dp)) {
            Text(stringResource(R.string.bridge_trust_cert))
        }
    } else if (trustedFp != null) {
        Text(stringResource(R.string.bridge_cert_trusted, curHost, Bridge.pretty(trustedFp)),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp))
        OutlinedButton(onClick = { Bridge.forgetPin(curHost) },
            modifier = Modifier.padding(top = 4.dp)) {
            Text(stringResource(R.string.bridge_forget_cert))
        }
    }

    Row(modifier = Modifier.padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.bridge_use), fontWeight = FontWeight.Bold)
            Text(
                stringResource(if (sync) R.string.bridge_use_sync_hint else R.string.bridge_use_intercom_hint),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // While the address is blank the switch is disabled but still shows the stored on value;
        // each toggle is saved before Bridge.refreshAsync runs.
        Switch(checked = on, enabled = url.isNotBlank(), onCheckedChange = {
            on = it
            if (sync) Prefs.syncBridgeOn = it else Prefs.intercomBridgeOn = it
            // Apply the change right away.
            Bridge.refreshAsync()
        })
    }

    // Status line for this channel, shown once a URL is set.
    if (url.isNotBlank()) {
        // Read so this line recomposes on each bridge status change.
        bridgeStatus
        // Shown only when an address is set; the text comes from Bridge.describe for this
        // section's channel.
        Text(stringResource(R.string.bridge_status_line, Bridge.describe(channel)),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.padding(top = 4.dp))
    }
}
