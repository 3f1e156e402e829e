package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R

class SendReplyAction(
    private val writing: Reply?,
    private val onDismiss: () -> Unit,
    private val ctx: Context,
    private val replyText: MutableState<String>,
    private val sentTo: MutableState<String?>,
) : () -> Unit {

    /**
     * Requires a non-null writing, or the !! throws. A failed send leaves replyText untouched and
     * only shows a toast.
     */
    override fun invoke() {
        // After a successful send, show the target device, or close when there is none
        if (writing!!.send(replyText.value)) writing.device?.let { sentTo.value = it } ?: onDismiss()
        else ctx.showToast(ctx.getString(R.string.logs_reply_failed))
    }
}
