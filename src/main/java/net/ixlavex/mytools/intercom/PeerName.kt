package net.ixlavex.mytools.intercom

/** Returns the name of a peer. */
object PeerName : (Peer) -> CharSequence {
    /**
     * Yields the name field unchanged; PeerKey returns the key instead.
     */
    override fun invoke(peer: Peer): CharSequence = peer.name
}
