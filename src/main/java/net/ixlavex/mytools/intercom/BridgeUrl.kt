package net.ixlavex.mytools.intercom

import net.ixlavex.mytools.data.Prefs

/** Supplies the bridge URL from the preferences. */
object BridgeUrl : () -> String {
    /**
     * The preference is read on each call, not captured once.
     */
    override fun invoke(): String = Prefs.intercomBridgeUrl
}
