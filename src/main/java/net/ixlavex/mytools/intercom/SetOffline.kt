package net.ixlavex.mytools.intercom

/** Marks the peer at the probed address as offline; other peers stay unchanged.
 * @property sameAddress Matches the peer at the probed address.
 */
class SetOffline(private val sameAddress: (Peer) -> Boolean) : (String, Peer) -> Peer {
    override fun invoke(unused: String, cur: Peer): Peer {
        // Only online changes; name and other fields of the match stay.
        if (sameAddress(cur))
            return cur.copy(online = false)
        return cur
    }
}
