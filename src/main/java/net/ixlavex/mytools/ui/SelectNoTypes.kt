/*
 * Calls selectOnly with an empty list, the counterpart of SelectAllTypes.
 */
package net.ixlavex.mytools.ui

object SelectNoTypes : () -> Unit {
    override fun invoke() {
        selectOnly(emptyList())
    }
}
