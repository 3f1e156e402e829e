package net.ixlavex.mytools.intercom

import net.ixlavex.mytools.data.Prefs

/** Supplies the intercom name of this device from the preferences. */
object IntercomName : () -> String {
    /**
     * Read from the preferences each time; nothing is cached here.
     */
    override fun invoke(): String = Prefs.intercomName
}
