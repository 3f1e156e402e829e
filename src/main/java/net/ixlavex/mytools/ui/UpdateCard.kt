/*
 * Shows the app's update status in a card and lets the user drive the update flow from it.
 * UpdateCard collects Updater.state and maps each state to a status text and an optional button
 * whose click calls Updater.check, download or install. AutoUpdateSwitch saves the auto-update
 * preference to Prefs and reports each change through a callback. UpdateCard keeps its own copy of
 * that setting so its version prompt dialog reacts at once. The Settings group reuses the same
 * switch on its own.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.data.Updater

@Composable
private fun megabytes(bytes: Long): String = if(bytes > 0) stringResource(R.string.update_size_mb, bytes / 1048576.0) else ""

@Composable
fun AutoUpdateSwitch(modifier: Modifier = Modifier,onChange: (Boolean) -> Unit = {}) {
    // remember keeps only the first read of Prefs.autoUpdate, so this instance does not pick up
    // changes made elsewhere until it is composed anew.
    var auto by remember{mutableStateOf(Prefs.autoUpdate)}
    Row(modifier.fillMaxWidth(),verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)){
            Text(stringResource(R.string.update_auto_title),fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.update_auto_text),style= MaterialTheme.typography.bodySmall)
        }
        // Updates the local state, then saves it to Prefs, then notifies the caller, which is how
        // UpdateCard keeps its own copy in step.
        Switch(checked = auto,onCheckedChange = { auto = it;Prefs.autoUpdate = it;onChange(it)})
    }
}

/**
 * 更新状態を表示し、ボタンで更新チェック・ダウンロード・インストールを行うカード。
 * 新しい版があり自動更新が無効なときは、その版について一度だけダイアログで知らせる。
 */
@Composable
fun UpdateCard(modifier: Modifier) {
    val context = LocalContext.current
    val state by Updater.state.collectAsState()
    // Starts true for each new card and, once the dialog is closed by any path, stays false for
    // the rest of this card's lifetime.
    var showDialog by remember { mutableStateOf(true) }
    // A separate copy of the setting, refreshed through the switch's onChange, because the dialog
    // condition below reads it on every recomposition.
    var auto by remember { mutableStateOf(Prefs.autoUpdate) }

    // 状態ごとに表示文・ボタン名・ボタンの処理を決める
    val (text, buttonLabel, action) = when (val st = state){
        is Updater.State.Idle ->  Triple(stringResource(R.string.update_idle), stringResource(R.string.update_check)){Updater.check(context)}
        is Updater.State.Checking -> Triple(stringResource(R.string.update_checking), null){}
        is Updater.State.UpToDate -> Triple(stringResource(R.string.update_up_to_date), stringResource(R.string.update_check_again)){Updater.check(context)}
        is Updater.State.Available -> Triple(stringResource(R.string.update_available,st.info.versionName,megabytes(st.info.size)), stringResource(R.string.update_download_install)){Updater.download(context)}
        is Updater.State.Downloading -> Triple(stringResource(R.string.update_downloading,st.info.versionName,st.percent), null){}
        is Updater.State.Ready -> Triple(stringResource(R.string.update_ready,st.info.versionName), stringResource(R.string.update_install)){Updater.install(context)}
        is Updater.State.Failed -> Triple(st.message,stringResource(R.string.update_try_again)){Updater.check(context)}
    }
    // Only states that offer a new version get the tertiary container colors; all others use
    // surfaceVariant.
    val highlight = state is Updater.State.Available || state is Updater.State.Ready
    var cardModifier = modifier.fillMaxWidth()
    val cardShape = RoundedCornerShape(20.dp)
    val cardColors = if(highlight) CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer
    ) else CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Card(modifier=cardModifier,shape=cardShape, colors = cardColors) {
        Column(Modifier.padding(16.dp)) {
            // The title is built from Updater.installedName for the current context, independent
            // of the state.
            Text(stringResource(R.string.update_card_title,Updater.installedName(context)), fontWeight = FontWeight.Bold)
            Text(text, Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodySmall)

            // Checking and Downloading map to a null label, so no button is shown while work is in
            // progress.
            buttonLabel?.let {
                Row(Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    Button(action){Text(it)}
                }
            }
            // Turning auto-update on sets auto to true, which removes a pending version dialog on
            // the next recomposition.
            AutoUpdateSwitch(Modifier.padding(top=8.dp), onChange = {auto = it})
        }
    }

    (state as? Updater.State.Available)?.info?.let { info ->
        if (showDialog
            && !auto
            && Updater.promptedFor < info.versionCode
        ) AlertDialog(
            onDismissRequest = { Updater.promptedFor = info.versionCode; showDialog = false }, // 閉じた版は再度知らせない
            confirmButton = {
                TextButton({ Updater.promptedFor = info.versionCode; showDialog = false;Updater.download(context) }) { confirmButtonLabel() }
            },
            dismissButton = {
                TextButton({ Updater.promptedFor = info.versionCode; showDialog = false }) { dismissButtonLabel() }
            },
            title = { dialogTitle() },
            text = { Text(stringResource( R.string.update_dialog_text, info.versionName, megabytes(info.size))) }
        )
    }
}

/**
 * Uses the same string as the card's button in the Available state, so both lead to
 * Updater.download.
 */
@Composable
private fun confirmButtonLabel() = Text(stringResource(R.string.update_download_install))

/**
 * The dismiss button only records the version as prompted and hides the dialog.
 */
@Composable
private fun dismissButtonLabel() = Text(stringResource(R.string.update_later))

@Composable
private fun dialogTitle() = Text(stringResource(R.string.update_dialog_title))

/** The Updates group of Settings. */
@Composable
fun UpdateSettingsContent() {
    // No onChange is passed because the switch itself saves the setting to Prefs.
    AutoUpdateSwitch()
}
