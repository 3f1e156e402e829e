package net.ixlavex.mytools.intercom

import android.net.nsd.NsdServiceInfo

/** Passes a resolved service on to the intercom. */
object ResolvedHandler : (NsdServiceInfo) -> Unit {
    /**
     * Every resolved service, whatever its name, goes to Intercom.handleResolved.
     */
    override fun invoke(info: NsdServiceInfo) = Intercom.handleResolved(info)
}
