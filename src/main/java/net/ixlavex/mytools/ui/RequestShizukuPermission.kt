/*
 * Exposes Privileged.requestPermission as a no-argument function value, so it can be passed
 * wherever a callback is expected.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.cast.Privileged

internal object RequestShizukuPermission : () -> Unit {
    override fun invoke() {
        Privileged.requestPermission()
    }
}
