package net.ixlavex.mytools.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import net.ixlavex.mytools.data.Logger

/** Logs each arriving SMS; the parts of a long message come together and are joined into one. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull() ?: return
        val number = parts.firstOrNull()?.originatingAddress ?: return
        Logger.sms(ctx, number, System.currentTimeMillis(), parts.joinToString("") { it.messageBody ?: "" })
    }
}
