package net.ixlavex.mytools.intercom

/** Describes a peer by its route and whether it is up. */
object PeerLabel : (Peer) -> CharSequence {
    override fun invoke(it: Peer): CharSequence = buildString {
        // Bridge peers are shown without an address.
        if (it.bridge)
            append("bridge")
        else
            append("wifi ").append(it.host).append(':').append(it.port)
        // Example: an offline wifi peer at host hall, port 5000, reads "wifi hall:5000 down".
        append(if (it.online) " up" else " down")
    }
}
