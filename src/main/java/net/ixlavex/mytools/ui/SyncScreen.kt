package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Peer
import net.ixlavex.mytools.sync.Sync

/** The devices of the sync group: online state, address, collect and remove. */
@Composable
fun SyncScreen(onBack: () -> Unit, onOpenSettings: () -> Unit) {
    val peers = Sync.peers.collectAsState()
    val filter = Prefs.state.collectAsState()
    val manual = remember { mutableStateOf(Prefs.syncManual) }
    LaunchedEffect(Unit) { Sync.refreshNow() }
    Scaffold(topBar = { GradientTopBar(stringResource(R.string.sync_title), onBack) }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            content = SyncScreenLazyListContent(onOpenSettings, peers, filter, manual),
        )
    }
}

/** The status card at the top of the sync screen. */
@Composable
fun SyncStatusCard(onSettings: () -> Unit) {
    val (title, text) = when {
        Prefs.syncGroup == null -> R.string.sync_status_setup to R.string.sync_status_setup_text
        Sync.enabled -> R.string.sync_status_on to R.string.sync_status_on_text
        else -> R.string.sync_status_off to null
    }
    Card(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Text(stringResource(title), fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp))
        if (text != null) Text(stringResource(text), style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp))
        OutlinedButton(onClick = onSettings, modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.sync_open_settings))
        }
    }
}

/** A click on the collect label flips whether this device's notifications are collected. */
fun deviceClick(collect: Boolean, peerId: String): () -> Unit = {
    Prefs.update { it.copy(devicesOff = if (collect) it.devicesOff + peerId else it.devicesOff - peerId) }
}

fun collectChanged(peerId: String): (Boolean) -> Unit = { on ->
    Prefs.update { it.copy(devicesOff = if (on) it.devicesOff - peerId else it.devicesOff + peerId) }
}

/** Removes a manually added device, by the address it was added under. */
fun manualClick(peer: Peer, manual: MutableState<Set<String>>): () -> Unit = {
    manual.value = manual.value - "${peer.host}:${peer.port}"
    Prefs.syncManual = manual.value
    Sync.refreshNow()
}
