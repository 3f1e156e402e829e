/*
 * Builds the home menu and the SMS log screen with Compose. HomeScreen stacks a header with a
 * theme menu and a column of feature cards, which come from Home*Item helpers or from SectionCard.
 * It keeps two pieces of local state: a restore-confirmation flag and a string whose non-empty
 * value shows the full-version dialog. Outside the full flavor, that string is handed to the SMS
 * and Calls actions and items. SmsScreen collects SMS rows from Logger.dao and shows either an
 * empty message or a list, and it disables its import button until Logger.importSms calls back.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.BuildConfig
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.data.Updater

/**
 * Home menu: a header, one card per feature and cards for restore, settings and help. Each card
 * calls its matching callback, except SMS and Calls outside the full flavor.
 */
@Composable
fun HomeScreen(
    onOpenNotifications: () -> Unit,
    onOpenSms: () -> Unit,
    onOpenCalls: () -> Unit,
    onOpenIntercom: () -> Unit,
    onOpenSync: () -> Unit,
    onOpenCast: () -> Unit,
    onOpenLocations: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    // The context is used by Updater.check, by the unavailable actions and items, and for the
    // full-version page URL in the dialog.
    val context = LocalContext.current
    // Holds the text naming the feature that opened the full-version dialog; "" means no dialog is
    // shown.
    val unavailable = remember { mutableStateOf("") }
    // Set by the restore card and cleared only by RestoreDialog's onDismiss.
    var confirmRestore by remember { mutableStateOf(false) }
    // Shared by the cards; Header does not use it, so it spans the full width.
    val cardModifier = Modifier.padding(horizontal = 16.dp)
    // SMS and call access are only part of the full version
    val full = BuildConfig.FLAVOR == "full"
    // In the full flavor the caller's callback is used as is. Otherwise a HomeSmsUnavailableAction
    // is built from the context and the shared state, and its invoke becomes the click handler.
    val onSms: () -> Unit = if (full) onOpenSms else HomeSmsUnavailableAction(context, unavailable)::invoke
    // Same choice as for SMS, using HomeCallsUnavailableAction for the Calls card.
    val onCalls: () -> Unit = if (full) onOpenCalls else HomeCallsUnavailableAction(context, unavailable)::invoke
    // The full version looks for a newer version of itself once per process, when Home first shows.
    if (full) LaunchedEffect(Unit) { if (Updater.state.value is Updater.State.Idle) Updater.check(context) }

    // Zero insets stop the Scaffold from adding system-bar padding. Header pads itself below the
    // status bar, so its gradient can reach the top edge.
    Scaffold(contentWindowInsets = WindowInsets(0, 0, 0, 0)) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Header() }
            // The update card appears only in the full flavor, matching the update check above.
            if (full) item { with(HomeUpdateItem(cardModifier)) { invoke() } }
            item { with(HomeKeepRunningItem(cardModifier)) { invoke() } }
            item { with(HomeNotificationsItem(cardModifier, onOpenNotifications)) { invoke() } }
            item { with(HomeSmsItem(cardModifier, onSms, context, unavailable)) { invoke() } }
            item { with(HomeCallsItem(cardModifier, onCalls, context, unavailable)) { invoke() } }
            item { with(HomeSyncItem(cardModifier, onOpenSync)) { invoke() } }
            item { with(HomeIntercomItem(cardModifier, onOpenIntercom)) { invoke() } }
            item { with(HomeLocationsItem(cardModifier, onOpenLocations)) { invoke() } }
            // The cast card is built directly with SectionCard and navigates through onOpenCast.
            item {
                SectionCard(
                    "\uD83D\uDCFA",
                    stringResource(R.string.home_cast_title),
                    stringResource(R.string.home_cast_subtitle),
                    Gradients.cast(),
                    cardModifier,
                    onOpenCast,
                )
            }
            // Unlike the other cards, restore does not navigate. Its trailing lambda only raises
            // confirmRestore, which shows RestoreDialog below.
            item {
                SectionCard(
                    "♻️",
                    stringResource(R.string.home_restore_title),
                    stringResource(R.string.home_restore_subtitle),
                    Gradients.restore(),
                    cardModifier,
                ) { confirmRestore = true }
            }
            item { with(HomeSettingsItem(cardModifier, onOpenSettings)) { invoke() } }
            item { with(HomeHelpItem(cardModifier, onOpenHelp)) { invoke() } }
        }
    }

    // Both dialogs are declared after the Scaffold, so they appear over the list.
    if (confirmRestore) {
        RestoreDialog(onDismiss = { confirmRestore = false })
    }

    if (unavailable.value.isNotEmpty()) {
        // The handler is read here during composition, because CompositionLocals cannot be read
        // inside the onClick lambda.
        val uriHandler = LocalUriHandler.current
        // Each button and the outside dismissal clear the state, which closes the dialog. The
        // confirm button clears it before opening the full_version_url page. The body fills
        // full_version_text with the stored feature text and the full_version_where string.
        AlertDialog(
            onDismissRequest = { unavailable.value = "" },
            confirmButton = {
                TextButton(
                    onClick = {
                        unavailable.value = ""
                        uriHandler.openUri(context.getString(R.string.full_version_url))
                    },
                ) { Text(stringResource(R.string.home_open_page)) }
            },
            dismissButton = { TextButton(onClick = { unavailable.value = "" }) { Text(stringResource(R.string.home_close)) } },
            title = { Text(stringResource(R.string.full_version_title)) },
            text = {
                Text(
                    stringResource(R.string.full_version_text, unavailable.value, stringResource(R.string.full_version_where)),
                )
            },
        )
    }
}

@Composable
private fun Header() {
    // Only the bottom corners are rounded. The background is applied before statusBarsPadding, so
    // the gradient is drawn behind the status bar while the content is pushed below it.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 32.dp, bottomEnd = 32.dp))
            .background(Gradients.header())
            .statusBarsPadding()
            .padding(start = 24.dp, top = 12.dp, end = 12.dp, bottom = 28.dp),
    ) {
        // The extra 36dp top padding keeps the title below the theme button, which is aligned to
        // the top end of the same Box.
        Column(Modifier.padding(top = 36.dp)) {
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.home_tagline),
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
        }
        // Declared after the Column, so the theme button draws above the header text.
        ThemeMenu(Modifier.align(Alignment.TopEnd))
    }
}

@Composable
private fun ThemeMenu(modifier: Modifier) {
    // Controls whether the dropdown is expanded; choosing an item or dismissing the menu closes
    // it.
    var open by remember { mutableStateOf(false) }
    // mode indexes labels, so it must be 0, 1 or 2. For example, mode 2 shows "◐ " followed by the
    // dark label. collectAsState recomposes the button and the check marks whenever Prefs.theme
    // emits.
    val mode by Prefs.theme.collectAsState()
    val labels =
        listOf(
            stringResource(R.string.home_theme_system),
            stringResource(R.string.home_theme_light),
            stringResource(R.string.home_theme_dark),
        )
    Box(modifier) {
        TextButton(onClick = { open = true }) { Text("◐ ${labels[mode]}", color = Color.White) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item's index is passed to Prefs.setTheme, so the order of labels (system,
            // light, dark) defines the stored values. Only the item whose index equals mode shows
            // a check.
            labels.forEachIndexed { i, label ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        Prefs.setTheme(i)
                        open = false
                    },
                    leadingIcon = {
                        if (i == mode) Icon(Icons.Filled.Check, contentDescription = null)
                    },
                )
            }
        }
    }
}

/**
 * The caller's modifier comes first, so its outer padding stays outside the card. The clip comes
 * before clickable, so the ripple follows the rounded shape. The 22dp padding sits inside the
 * clickable area.
 */
@Composable
internal fun SectionCard(
    emoji: String,
    title: String,
    subtitle: String,
    brush: Brush,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(brush)
            .clickable(onClick = onClick)
            .padding(22.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, style = MaterialTheme.typography.displaySmall)
            Column(Modifier.padding(start = 16.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge, color = Color.White, fontWeight = FontWeight.Bold)
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.85f))
            }
        }
    }
}

@Composable
fun BackIcon(onBack: () -> Unit) {
    // The icon has no content description; the IconButton just forwards the tap to onBack.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
}

@Composable
fun SmsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one Flow from Logger.dao.sms() across recompositions instead of creating and
    // collecting a new one each time. The empty initial list shows the empty text until the first
    // emission.
    val items by remember { Logger.dao.sms() }.collectAsState(initial = emptyList())
    // Blocks repeated imports. It is set before importSms starts and cleared only when importSms
    // invokes the callback it was given.
    var importing by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            Column {
                GradientTopBar(stringResource(R.string.home_sms_title), onBack) {
                    TextButton(
                        onClick = {
                            importing = true
                            Logger.importSms(context) { importing = false }
                        },
                        enabled = !importing,
                    ) { Text(stringResource(R.string.home_sms_import), color = Color.White) }
                }
                // The access cards are placed in the topBar slot, so they stay fixed above the
                // list and do not scroll with it.
                SmsAccessCards(Modifier.padding(16.dp))
            }
        },
    ) { padding ->
        if (items.isEmpty()) {
            // The scaffold padding is applied here too, so the message is not hidden under the top
            // bar.
            EmptyText(stringResource(R.string.home_sms_empty), Modifier.padding(padding))
        } else {
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
            ) {
                // smsItems adds the rows for the collected list to this LazyColumn; the list is
                // updated whenever the DAO flow emits.
                smsItems(items)
            }
        }
    }
}
