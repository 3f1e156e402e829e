package net.ixlavex.mytools.intercom

/** Matches a peer that has the same host and port as the given peer.
 * @property peer Peer whose host and port must match.
 */
class SameAddress(private val peer: Peer) : (Peer) -> Boolean {
    /**
     * Name, key and online state play no part in matching.
     */
    override fun invoke(cur: Peer): Boolean = cur.host == peer.host && cur.port == peer.port
}
