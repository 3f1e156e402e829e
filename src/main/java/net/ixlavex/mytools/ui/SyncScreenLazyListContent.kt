/*
 * Builds the items of a lazy sync screen: a status card, a linked-devices heading, an empty-state
 * line when there are no peers, then one row per peer. The peer list and filter come from State
 * objects read through delegates. Each row's handlers come from deviceClick, collectChanged and
 * manualClick, wrapped in remember, and manual removal is handed the shared manual set.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.FilterState
import net.ixlavex.mytools.intercom.Peer

/**
 * Serves as the content lambda of a lazy list, so an instance can be passed where a LazyListScope
 * builder is expected; onSettings goes only to the status card.
 */
internal class SyncScreenLazyListContent(
    private val onSettings: () -> Unit,
    private val peersDelegate: State<List<Peer>>,
    private val filterDelegate: State<FilterState>,
    private val manual: MutableState<Set<String>>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        with(scope) {
                    // Each access to these delegated locals reads the backing State: peers is read
                    // here while the items are built, and filter only later inside the row
                    // content.
                    val peers: List<Peer> by peersDelegate
                    val filter: FilterState by filterDelegate
                    // The fixed items have no key, so they are placed by position ahead of the
                    // keyed peer rows.
                    item(key = null, contentType = null) {
                        SyncStatusCard(onSettings)
                    }
                    item(key = null, contentType = null) {
                        Text(
                            text = stringResource(R.string.sync_linked_devices),
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                    // Shown only while no peer is known
                    if (peers.isEmpty()) {
                        item(key = null, contentType = null) {
                            Text(
                                text = stringResource(R.string.sync_no_devices),
                                color = MaterialTheme.colorScheme.outline
                            )
                        }
                    }
                    // The prefixes keep id-based and name-based keys apart: an id of "a" gives
                    // "id:a", and an id-less peer named "a" gives "name:a". Lazy list keys must be
                    // unique, so ids, and the names of id-less peers, are expected to be distinct.
                    items(
                        peers,
                        key = { peer ->
                            if (peer.id != null) "id:${peer.id}" else "name:${peer.name}"
                        }
                    ) { peer ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 0.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A small round status dot whose fill depends only on peer.online.
                            Box(
                                modifier = Modifier
                                    .size(10.dp)
                                    .background(if (peer.online) Color(0xFF4E9A6A) else Color(0xFF9CA3AF), CircleShape)
                            )
                            // Weight 1 gives this column the leftover width, which pushes the
                            // collect control and the remove button to the end of the row.
                            Column(
                                modifier = Modifier
                                    .padding(start = 10.dp)
                                    .weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = peer.name,
                                    fontWeight = FontWeight.Medium
                                )
                                // bridge takes precedence over alsoBridge; with neither flag set,
                                // the plain host:port is shown. For example, an offline peer with
                                // neither flag, host h and port 5000 gives the sync_peer_offline
                                // text formatted with "h:5000". The same peer online shows
                                // "h:5000" alone.
                                val via = run {
                                    val addr = when {
                                        peer.bridge -> stringResource(R.string.sync_peer_via_bridge)
                                        peer.alsoBridge -> stringResource(
                                            R.string.sync_peer_address_bridge,
                                            "${peer.host}:${peer.port}"
                                        )
                                        else -> "${peer.host}:${peer.port}"
                                    }
                                    if (!peer.online) {
                                        stringResource(R.string.sync_peer_offline, addr)
                                    } else {
                                        addr
                                    }
                                }
                                Text(
                                    text = via,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.outline
                                )
                            }
                            // Peers without an id get no collect control.
                            peer.id?.let { peerId ->
                                val collect = peerId !in filter.devicesOff
                                Column(
                                    modifier = Modifier.clickable(
                                        onClick = remember(collect, peerId) { deviceClick(collect, peerId) }
                                    ),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Checkbox(
                                        checked = collect,
                                        onCheckedChange = remember(peerId) { collectChanged(peerId) }
                                    )
                                    Text(
                                        text = stringResource(R.string.sync_collect),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.outline
                                    )
                                }
                            }
                            // Only manually added peers offer removal. The manualClick handler
                            // receives the shared manual set and is rebuilt whenever the peer
                            // value changes.
                            if (peer.manual) {
                                TextButton(onClick = remember(peer) { manualClick(peer, manual) }) {
                                    Text(
                                        text = stringResource(R.string.sync_remove)
                                    )
                                }
                            }
                        }
                        // Every peer row, including the last, is followed by a divider.
                        HorizontalDivider()
                    }
        }
    }
}
