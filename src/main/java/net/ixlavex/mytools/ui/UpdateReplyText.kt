/*
 * Text-change callback that writes each new value into the shared replyText state.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

class UpdateReplyText(private val replyText: MutableState<String>) : (String) -> Unit {

    override fun invoke(text: String) {
        replyText.value = text
    }
}
