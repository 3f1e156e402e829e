/*
 * Also returns only the peer's name, identical to RecordingPeerName.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.intercom.Peer

internal object RecordingPeerNameAlt : (Peer) -> CharSequence {
    override fun invoke(peer: Peer): CharSequence = peer.name
}
