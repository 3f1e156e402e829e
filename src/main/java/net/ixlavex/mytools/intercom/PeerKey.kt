package net.ixlavex.mytools.intercom

/** Returns the key of a peer. */
object PeerKey : (Peer) -> CharSequence {
    /**
     * Yields the key field unchanged; PeerName returns the name instead.
     */
    override fun invoke(peer: Peer): CharSequence = peer.key
}
