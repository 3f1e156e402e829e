package net.ixlavex.mytools.intercom

/** Publishes the intercom state again when the bridge calls back. */
object PublishOnBridgeChange : (String) -> Unit {
    override fun invoke(peerId: String) {

        // The string argument is ignored; every callback republishes the state.
        Intercom.publish()
    }
}
