/*
 * Returns a peer's name as the text for that peer.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.intercom.Peer

internal object RecordingPeerName : (Peer) -> CharSequence {
    override fun invoke(peer: Peer): CharSequence = peer.name
}
