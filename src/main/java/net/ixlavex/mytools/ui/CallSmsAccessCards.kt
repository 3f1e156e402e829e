package net.ixlavex.mytools.ui

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Storage

/** Reading the inbox for the import, arriving SMS to log them, and contacts for the senders' names. */
private val smsPermissions = arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)

/** Phone state and call log to log calls, contacts for names, the microphone to record them. */
private val callPermissions = arrayOf(
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
    Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO
)

/** Cards for the SMS screen: SMS permission and storage, each shown only while missing. */
@Composable
internal fun SmsAccessCards(modifier: Modifier) {
    AccessCards(modifier, smsPermissions, R.string.access_sms_title, R.string.access_sms_text, null)
}

/** Cards for the calls screen: call permissions, this app's accessibility service and storage. */
@Composable
internal fun CallAccessCards(modifier: Modifier) {
    AccessCards(modifier, callPermissions, R.string.access_call_title, R.string.access_call_text,
        R.string.access_a11y_calls_text)
}

/**
 * Shows a card for each access that is still missing, and nothing once all is granted. Everything
 * is checked again on each resume (access granted in Settings) and after each permission answer.
 */
@Composable
private fun AccessCards(modifier: Modifier, permissions: Array<String>, title: Int, text: Int, a11yText: Int?) {
    val ctx = LocalContext.current
    var checks by rememberOnResume()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { checks++ }
    val noPermission = remember(checks) {
        permissions.any { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
    }
    val noA11y = remember(checks) { a11yText != null && !a11yEnabled(ctx) }
    val noStorage = remember(checks) { !Storage.isReady(ctx) }
    if (!noPermission && !noA11y && !noStorage) return
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (noPermission) AccessCard(title, text, R.string.access_grant) { launcher.launch(permissions) }
        if (noA11y && a11yText != null) AccessCard(R.string.access_a11y_title, a11yText, R.string.access_open) {
            ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        if (noStorage) AccessCard(R.string.access_storage_title, R.string.access_storage_text, R.string.access_grant) {
            // From API 30 all-files access is granted on its own Settings page; below, by the
            // write permission (Storage.isReady checks the same).
            if (Build.VERSION.SDK_INT >= 30) {
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:${ctx.packageName}")))
            } else launcher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }
}

/** True when one of this app's accessibility services is enabled. */
private fun a11yEnabled(ctx: Context): Boolean {
    val am = ctx.getSystemService(AccessibilityManager::class.java)
    return am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        .any { it.resolveInfo.serviceInfo.packageName == ctx.packageName }
}
