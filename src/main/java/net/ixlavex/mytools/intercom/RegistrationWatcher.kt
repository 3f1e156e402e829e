/*
 * Stores the name that NSD actually registered for this device, so discovery can recognise and
 * skip its own service.
 */
package net.ixlavex.mytools.intercom

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * Remembers the service name under which this device was registered.
 */
class RegistrationWatcher : NsdManager.RegistrationListener {
    override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
        // NSD may rename the service on a conflict, so the requested name is not used.
        Intercom.ownServiceName = serviceInfo.serviceName
    }

    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}

    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}

    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
}
