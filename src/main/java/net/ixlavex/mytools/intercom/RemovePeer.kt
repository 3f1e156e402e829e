package net.ixlavex.mytools.intercom

/** Removes the peer at the probed address by mapping it to null; other peers stay unchanged.
 * @property sameAddress Matches the peer at the probed address.
 */
class RemovePeer(private val sameAddress: (Peer) -> Boolean) : (String, Peer) -> Peer? {
    /**
     * The key argument is ignored; the predicate alone decides removal.
     */
    override fun invoke(unused: String, cur: Peer): Peer? =
        if (sameAddress(cur)) null else cur
}
