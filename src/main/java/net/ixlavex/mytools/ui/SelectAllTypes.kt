/*
 * Hands NotifType.all to selectOnly as the new type selection.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotifType

object SelectAllTypes : () -> Unit {
    override fun invoke() {
        selectOnly(NotifType.all)
    }
}
