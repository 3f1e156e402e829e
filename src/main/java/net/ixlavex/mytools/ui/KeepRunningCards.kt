/*
 * Shows up to three setup cards in a column, each linking to a system settings screen, and builds
 * them again whenever the value from rememberOnResume changes. Battery optimisation and app
 * pausing are read from PowerManager and PackageManager on each rebuild. The pause card's
 * dismissal and the maker-settings completion come from Prefs and are copied into local state, so
 * a tap hides a card at once. AccessCard draws each card and takes its buttons as pairs of a label
 * resource and an action.
 */
package net.ixlavex.mytools.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import net.ixlavex.mytools.BuildConfig
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs

/**
 * Cards that send the user to the system settings that keep the app running in the background:
 * battery optimisation, pausing an unused app, and the device maker's own settings. Each card is
 * shown only until it is done or dismissed; the states are read again whenever the screen resumes.
 */
@Composable
fun KeepRunningCards(modifier: Modifier) {
    val ctx = LocalContext.current
    val resumed by rememberOnResume()
    // Any flavor other than "full" takes the lite text and the lite battery intent.
    val full = BuildConfig.FLAVOR == "full"
    // The "package:" URI names this app, both for the direct exemption request and for the app
    // details screen.
    val appUri = Uri.parse("package:" + ctx.packageName)
    fun open(intent: Intent) = ctx.startActivity(intent)

    // Keyed on the resume count, so the states are read again after a trip to the settings.
    key(resumed) {
        // True while the app is not exempt from battery optimisation, so the card stays until the
        // user grants the exemption.
        val optimised = !ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)
        // The && stops before isAutoRevokeWhitelisted below API 30, so that property is read only
        // on 30 or newer. Granting the exemption makes it true and hides the card.
        val pausable = Build.VERSION.SDK_INT >= 30 && !ctx.packageManager.isAutoRevokeWhitelisted
        // These remember blocks sit inside key, so each new resume value creates them again and
        // reads Prefs afresh rather than keeping an old value.
        var hibernationDismissed by remember { mutableStateOf(Prefs.hibernationDismissed) }
        var vendorDone by remember { mutableStateOf(Prefs.vendorSettingsDone) }
        Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (optimised) {
                AccessCard(
                    stringResource(R.string.access_battery_title),
                    stringResource(if (full) R.string.access_battery_text else R.string.access_battery_lite_text),
                    R.string.access_open to {
                        // Only the full version holds REQUEST_IGNORE_BATTERY_OPTIMIZATIONS; lite opens the list.
                        open(
                            if (full) Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, appUri)
                            else Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                        )
                    },
                )
            }
            // Dismiss writes both Prefs and the local state: Prefs keeps the card hidden after
            // later rebuilds, and the local state hides it in this composition without waiting for
            // a resume.
            if (pausable && !hibernationDismissed) {
                AccessCard(
                    stringResource(R.string.access_pause_title),
                    stringResource(R.string.access_pause_text),
                    R.string.access_open to { open(IntentCompat.createManageUnusedAppRestrictionsIntent(ctx, ctx.packageName)) },
                    R.string.access_dismiss to { Prefs.hibernationDismissed = true; hibernationDismissed = true },
                )
            }
            // Done works like the pause card's dismiss and hides this card for good once pressed.
            if (!vendorDone) {
                // Lowercasing makes the substring checks ignore case, so "HONOR" becomes "honor"
                // and matches.
                val maker = Build.MANUFACTURER.lowercase()
                // The first matching branch wins. A maker string such as "redmi" picks the xiaomi
                // hint, and an unknown maker falls to the generic hint.
                val hint = when {
                    "huawei" in maker || "honor" in maker -> R.string.access_vendor_huawei
                    "oppo" in maker || "realme" in maker || "oneplus" in maker -> R.string.access_vendor_oppo
                    "samsung" in maker -> R.string.access_vendor_samsung
                    "vivo" in maker -> R.string.access_vendor_vivo
                    "xiaomi" in maker || "redmi" in maker || "poco" in maker -> R.string.access_vendor_xiaomi
                    else -> R.string.access_vendor_other
                }
                // The general text and the maker hint are joined with a blank line between them.
                AccessCard(
                    stringResource(R.string.access_vendor_title),
                    stringResource(R.string.access_vendor_text) + "\n\n" + stringResource(hint),
                    R.string.access_app_info to { open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri)) },
                    R.string.access_done to { Prefs.vendorSettingsDone = true; vendorDone = true },
                )
            }
        }
    }
}

/** A card with a title, a text, a filled button and an optional text button. */
@Composable
private fun AccessCard(title: String, text: String, main: Pair<Int, () -> Unit>, other: Pair<Int, () -> Unit>? = null) {
    // Full-width card on the tertiary container colours, with rounded 20 dp corners.
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        ),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(text, Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodySmall)
            // End arrangement puts both buttons at the right edge. The optional text button comes
            // first, so it sits left of the filled main button.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
                // The pair is split into its string resource and its click action. When other is
                // null, only the main button is shown.
                other?.let { (label, onClick) -> TextButton(onClick) { Text(stringResource(label)) } }
                Button(main.second) { Text(stringResource(main.first)) }
            }
        }
    }
}
