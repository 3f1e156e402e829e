/*
 * Closes the add-peer dialog by setting its visibility flag to false.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

internal class HideAddDialogAction(private val showAdd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showAdd.value = false }
}
