/*
 * Shows a dialog that lets the user pick what to restore (notifications, SMS, calls, pairing) and
 * then runs Restore.run. The choice is tracked by four remembered flags, plus a running flag and
 * the nullable result. Confirming sets running and starts the restore. Its callback posts the
 * result to the main looper, where it clears running and moves the dialog to the finished screen.
 * The finished screen rereads the same flags to decide which counts to show.
 */
package net.ixlavex.mytools.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Restore

@Composable
fun RestoreDialog(onDismiss: () -> Unit) {
  // All four categories start ticked and the restore button is enabled while any one stays ticked.
  var notifications by remember { mutableStateOf(true) }
  var sms by remember { mutableStateOf(true) }
  var calls by remember { mutableStateOf(true) }
  var pairing by remember { mutableStateOf(true) }
  var running by remember { mutableStateOf(false) }
  // Stays null until the restore callback delivers a result, and a non-null value switches to the
  // finished screen.
  var result by remember { mutableStateOf<Restore.Result?>(null) }
  val context = LocalContext.current

  // Copied into a local val so the branches below can use it as non-null, because a delegated var
  // cannot be smart-cast.
  val done = result
  // Branch order decides precedence: a result beats running, and the storage check is reached only
  // when idle with no result.
  when {
    done != null -> AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.restore_ok)) } },
      title = { Text(stringResource(R.string.restore_finished_title)) },
      text = {
        val added = buildList {
          // Only ticked categories are listed, so with SMS unticked the line names just the
          // notification and call counts.
          if (notifications) add(pluralStringResource(R.plurals.restore_count_notifications, done.notifications, done.notifications))
          if (sms) add(pluralStringResource(R.plurals.restore_count_sms, done.sms, done.sms))
          if (calls) add(pluralStringResource(R.plurals.restore_count_calls, done.calls, done.calls))
        }
        val body = if (added.isEmpty()) ""
                   else stringResource(R.string.restore_added, added.joinToString(", ")) + "\n" +
                        pluralStringResource(R.plurals.restore_skipped, done.skipped, done.skipped)
        Text(body + if (pairing) "\n" + stringResource(
          if (done.pairing) R.string.restore_pairing_restored
          else R.string.restore_pairing_not_found
        ) else "")
      },
    )
    // An empty dismiss handler and no buttons keep this dialog open until the callback clears
    // running.
    running -> AlertDialog(
      onDismissRequest = {},
      confirmButton = {},
      title = { Text(stringResource(R.string.restore_running_title)) },
      text = { Text(stringResource(R.string.restore_running_body)) },
    )
    // Evaluated on each recomposition in the idle state, and when it fails only an OK button is
    // offered.
    !Logger.canWriteFiles(context) -> AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.restore_ok)) } },
      title = { Text(stringResource(R.string.restore_no_storage_title)) },
      text = { Text(stringResource(R.string.restore_no_storage_body)) },
    )
    else -> AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        TextButton(
          onClick = {
            running = true
            val handler = Handler(Looper.getMainLooper())
            Restore.run(context, notifications, sms, calls, pairing) { r ->
              handler.post { result = r; running = false }
            }
          },
          enabled = notifications || pairing || sms || calls,
        ) { Text(stringResource(R.string.restore_button)) }
      },
      dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.restore_cancel)) } },
      title = { Text(stringResource(R.string.restore_title)) },
      text = {
        Column {
          // Each Check writes straight back into its flag, which recomposes this dialog with the
          // new value.
          Text(stringResource(R.string.restore_explain))
          Check(stringResource(R.string.restore_check_notifications), notifications) { notifications = it }
          Check(stringResource(R.string.restore_check_sms), sms) { sms = it }
          Check(stringResource(R.string.restore_check_calls), calls) { calls = it }
          Check(stringResource(R.string.restore_check_pairing), pairing) { pairing = it }
        }
      },
    )
  }
}

@Composable
private fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  // Keyed on checked so the row's toggle always inverts the current value, not the one captured
  // when it was first built.
  val onToggle = remember(onChange, checked) { { onChange(!checked) } }
  Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
      verticalAlignment = Alignment.CenterVertically) {
    // The checkbox reports its new value itself, while a tap elsewhere on the row goes through
    // onToggle.
    Checkbox(checked = checked, onCheckedChange = onChange)
    Text(label)
  }
}
