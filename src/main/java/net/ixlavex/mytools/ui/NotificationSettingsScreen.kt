/*
 * Chooses which notifications are logged. The options are logging on or off, whether selected
 * types are included or excluded, the default types, the per-app rules in use and the per-app
 * types for each installed app. The state comes from the Prefs.state flow, and the handlers and
 * lambdas here write back through Prefs.update, so each change recomposes from the new state.
 * Installed apps load once on the IO dispatcher and give the labels for the rule rows. The three
 * sections fold open and shut, with their open flags kept across recreation.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotifType
import net.ixlavex.mytools.data.Prefs

/** An installed app: package and label. */
data class AppInfo(val pkg: String, val label: String)

/** Makes [types] the only selected ones by default. */
fun selectOnly(types: Collection<String>) = Prefs.update { it.copy(defaultOff = NotifType.all.toSet() - types.toSet()) }

/**
 * The scroll is applied before the inner padding, so the padding scrolls with the content.
 */
@Composable
fun NotificationSettingsScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = { GradientTopBar(stringResource(R.string.logs_settings_title), onBack) }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) {
            NotificationsSettingsContent()
        }
    }
}

/**
 * Which notifications are logged: the include/exclude mode, the default types, the per-app rules
 * in use and every installed app with its own types. Each change goes through Prefs.update.
 */
@Composable
fun NotificationsSettingsContent() {
    val st by Prefs.state.collectAsState()
    val ctx = LocalContext.current
    // rememberSaveable keeps each section's open state across configuration changes.
    val typesOpen = rememberSaveable(init = TypesOpenState)
    val rulesOpen = rememberSaveable(init = RulesOpenState)
    val appsOpen = rememberSaveable(init = AppsOpenState)
    // The list starts empty and is filled once from the IO dispatcher. Until then the app section
    // shows nothing and rule rows show package names.
    val apps by produceState(emptyList<AppInfo>()) { value = withContext(Dispatchers.IO) { loadInstalledApps(ctx) } }
    // If a package appears twice, the later label wins.
    val labels = apps.associate { it.pkg to it.label }

    Column {
        // Logging as a whole, on or off.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.logs_notifications_title), Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Switch(st.enabled, { if (it) EnableAll() else DisableAll() })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.logs_selected_items_are) + " " +
                    stringResource(if (st.excludeSelected) R.string.logs_mode_exclude else R.string.logs_mode_include),
                Modifier.weight(1f), fontWeight = FontWeight.Bold,
            )
            OutlinedButton(SwitchAllPrefs) { Text(stringResource(R.string.logs_switch)) }
        }

        CollapsibleHeader(stringResource(R.string.logs_types_default_header), typesOpen.value, ToggleExpanded(typesOpen))
        if (typesOpen.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(SelectAllTypes) { Text(stringResource(R.string.logs_all)) }
                TextButton(SelectNoTypes) { Text(stringResource(R.string.logs_none)) }
            }
            // A default type is checked when it is not in defaultOff.
            for (t in NotifType.all) TypeRow(t, t !in st.defaultOff) { TypeToggleHandler(t, it) }
        }

        CollapsibleHeader(stringResource(R.string.logs_applied_rules), rulesOpen.value, ToggleExpanded(rulesOpen))
        if (rulesOpen.value) {
            if (st.appOff.isEmpty()) Text(stringResource(R.string.logs_no_app_rules), style = MaterialTheme.typography.bodySmall)
            for ((pkg, off) in st.appOff) {
                // The raw package is used when no label is known, for example before the apps have
                // loaded.
                val app = AppInfo(pkg, labels[pkg] ?: pkg)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(app.label)
                        // In exclude mode the count is the types not in off, and in include mode
                        // it is off.size. With 10 types and 3 in off, include shows 3 and exclude
                        // shows 7.
                        Text(stringResource(R.string.logs_rule_off, if (st.excludeSelected) NotifType.all.count { it !in off } else off.size), style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton({ Prefs.update(ClearAppOff(app)) }) { Text(stringResource(R.string.logs_reset_default)) }
                }
            }
        }

        CollapsibleHeader(stringResource(R.string.logs_apps_header), appsOpen.value, ToggleExpanded(appsOpen))
        if (appsOpen.value) {
            // These states live inside the if, so they are dropped when the section closes and
            // start fresh when it reopens.
            var search by rememberSaveable { mutableStateOf("") }
            var open by rememberSaveable { mutableStateOf<String?>(null) }
            OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.logs_search_apps)) }, singleLine = true)
            // Matches label or package, ignoring case. A blank search shows every app.
            for (app in apps.filter { search.isBlank() || it.label.contains(search, true) || it.pkg.contains(search, true) }) {
                // A type is logged when its selection differs from the exclude flag: selected
                // types in include mode, unselected types in exclude mode.
                val logged = NotifType.all.count { st.isSelected(app.pkg, it) != st.excludeSelected }
                // Tapping the open app closes it, and tapping another app moves the single open
                // slot to that app.
                Row(Modifier.fillMaxWidth().clickable { open = if (open == app.pkg) null else app.pkg },
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(app.label)
                        Text(stringResource(R.string.logs_app_summary, logged, NotifType.all.size),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // On: every type selected; off: none.
                    val all = NotifType.all.toSet()
                    // The switch is on when the app has no off types. Turning it on stores an
                    // empty set, and turning it off stores every type.
                    Switch(st.offTypes(app.pkg).isEmpty(), { on -> Prefs.update(AppAllOffUpdate(app, if (on) emptySet() else all)) })
                }
                if (open == app.pkg) {
                    Text(if (!st.excludeSelected) stringResource(R.string.logs_types_logged) else
                        stringResource(R.string.logs_selected_items_are) + " " + stringResource(R.string.logs_mode_exclude), style = MaterialTheme.typography.labelMedium)
                    // The expanded app lists every type, checked by st.isSelected for that
                    // package.
                    for (t in NotifType.all) TypeRow(t, st.isSelected(app.pkg, t)) { Prefs.update(ToggleAppType(app, it, t)) }
                }
            }
        }
    }
}

@Composable
private fun TypeRow(type: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles by sending the opposite of checked. The checkbox passes its own new
    // value.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        TypeBadge(type)
    }
}
