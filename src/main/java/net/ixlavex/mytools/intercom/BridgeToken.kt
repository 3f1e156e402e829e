package net.ixlavex.mytools.intercom

import net.ixlavex.mytools.data.Prefs

/** Supplies the bridge token from the preferences. */
object BridgeToken : () -> String {
    /**
     * Read from the preferences on every call rather than stored here.
     */
    override fun invoke(): String = Prefs.intercomBridgeToken
}
