/*
 * Each call creates a fresh Compose state starting at false; calls share nothing.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object RulesOpenState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf<Boolean>(false)
}
