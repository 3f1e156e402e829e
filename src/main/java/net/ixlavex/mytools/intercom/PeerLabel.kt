package net.ixlavex.mytools.intercom

/** Describes a peer by its route and whether it is up. */
object PeerLabel : (Peer) -> CharSequence {
    override fun invoke(peer: Peer): CharSequence = buildString {
        // Bridge peers are shown without an address.
        if (peer.bridge)
            append("bridge")
        else
            append("wifi ").append(peer.host).append(':').append(peer.port)
        // Example: an offline wifi peer at host hall, port 5000, reads "wifi hall:5000 down".
        append(if (peer.online) " up" else " down")
    }
}
