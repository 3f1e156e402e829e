package net.ixlavex.mytools.intercom

/** Gives the peer at the probed address its new name and marks it online; other peers stay unchanged.
 * @property sameAddress Matches the peer at the probed address.
 * @property name New name from the probe.
 */
class RenamePeer(
    private val sameAddress: (Peer) -> Boolean,
    private val name: String
) : (String, Peer) -> Peer {
    override fun invoke(unused: String, cur: Peer): Peer {
        // The key argument is ignored; a match gets the new name and online, other fields kept.
        if (sameAddress(cur))
            return cur.copy(name = name, online = true)
        return cur
    }
}
