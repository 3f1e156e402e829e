/*
 * Packages a LanguageSettingChooser.choose call as a reusable no-argument callback with fixed
 * arguments.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Each invoke runs choose, passing code last despite its first constructor position.
 */
internal class ChooseLanguageAction(
    private val code: String,
    private val tag: String,
    private val ctx: Context,
    private val open: MutableState<Boolean>,
) : () -> Unit by { LanguageSettingChooser.choose(tag, ctx, open, code) }
