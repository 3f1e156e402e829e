/*
 * Draws one row of a lazy list of peers, taking the peer at the given index from items. The row
 * holds a checkbox, a status dot, the peer's name over an address line, and a delete button for
 * manually added peers. The selection state is passed to each click handler together with the
 * peer, and the row click handler also gets the current tick value.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.intercom.Peer

/**
 * items must be the same list that sizes the lazy list, because invoke indexes it directly and an
 * out-of-range index throws.
 */
class IntercomItemContent(private val items: List<Peer>, private val selected: State<Set<String>>) :
    @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, index: Int) {
            val peer = items[index]
            // The tick value is computed once per composition and passed to both the row click
            // handler and the checkbox, so both see the same value.
            val isTicked = ticked(selected, peer)
            Row(
                Modifier.fillMaxWidth().clickable(onClick = IntercomPeerClick(isTicked, peer, selected)),
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                Checkbox(isTicked, onCheckedChange = IntercomPeerCheck(peer, selected))
                // A 10 dp circle whose fill is one fixed color when peer.online is true and
                // another when it is false.
                Box(
                    Modifier.size(10.dp).background(
                        Color(if (peer.online) 0xff4e9a6a else 0xff9ca3af),
                        CircleShape
                    )
                )
                // weight(1f) gives the text column the width the other children leave, which keeps
                // the delete button at the end of the row.
                Column(
                    Modifier.padding(start = 10.dp).weight(1f),
                    Arrangement.Top,
                    Alignment.Start
                ) {
                    Text(peer.name, fontWeight = FontWeight.Medium)
                    // bridge is checked before alsoBridge, so a peer with both flags shows only
                    // the bridge text and no address.
                    val address =
                        when {
                            peer.bridge -> stringResource(R.string.intercom_peer_via_bridge)
                            peer.alsoBridge -> stringResource(R.string.intercom_peer_also_bridge, addressOf(peer))
                            else -> addressOf(peer)
                        }.let {
                            // The offline string wraps whichever text was chosen above, so an
                            // offline bridge peer shows the bridge text inside it.
                            if (peer.online) it
                            else stringResource(R.string.intercom_peer_offline, it)
                        }
                    Text(
                        address,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Only manually added peers get a delete button.
                if (peer.manual) {
                    TextButton(onClick = IntercomPeerManualClick(peer, selected)) {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = stringResource(R.string.intercom_remove)
                        )
                    }
                }
            }
        }
    }
