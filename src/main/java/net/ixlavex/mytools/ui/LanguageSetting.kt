/*
 * Shows the current app language as a tappable setting and opens a dialog with radio buttons
 * listing the system option followed by AppLanguage.choices. The saved tag is read once into code
 * and compared with each row's tag to mark the selected row. A row tap is handled by
 * ChooseLanguageAction, given the current tag, the row's tag, the context and the dialog state.
 * LanguageSettingChooser.choose applies a choice: it closes the dialog, saves a changed tag and
 * recreates the activity.
 */
package net.ixlavex.mytools.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.AppLanguage

/** The app language row of Settings › General; tapping it offers the system language and AppLanguage.choices. */
@Composable
fun LanguageSetting() {
    val ctx = LocalContext.current
    // Holds whether the dialog is open. Tapping the setting sets it, and dismissing or choosing
    // clears it.
    val open = remember { mutableStateOf(false) }
    // The saved tag; "" is the system language.
    val code = remember { AppLanguage.tag(ctx) }
    val system = stringResource(R.string.language_system)
    Column(Modifier.fillMaxWidth().clickable { open.value = true }) {
        Text(stringResource(R.string.language_title), fontWeight = FontWeight.Bold)
        // When nameOf returns null for the saved tag, the system-language label is shown instead.
        Text(AppLanguage.nameOf(code) ?: system)
        Text(stringResource(R.string.language_help), style = MaterialTheme.typography.bodySmall)
    }
    if (open.value) {
        AlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = {},
            title = { Text(stringResource(R.string.language_title)) },
            text = {
                Column {
                    (listOf("" to system) + AppLanguage.choices).forEach { (tag, name) ->
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = ChooseLanguageAction(code, tag, ctx, open)).padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null, so the button only shows the selection and the
                            // whole row takes the tap.
                            RadioButton(selected = tag == code, onClick = null)
                            Text(name, Modifier.padding(start = 12.dp))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Holds the steps for applying a language choice from the dialog.
 */
internal object LanguageSettingChooser {
    /** Saves the chosen tag and recreates the activity so every text follows it; code is the tag in use. */
    fun choose(tag: String, ctx: Context, open: MutableState<Boolean>, code: String) {
        // The dialog is closed before the comparison, so choosing the current language still
        // closes it.
        open.value = false
        // Choosing the tag already in use returns here, with nothing saved and no recreate.
        if (tag == code) return
        // The tag is saved before recreate, so the rebuilt activity picks it up. If ctx is not an
        // Activity, the tag is still saved but nothing is recreated.
        AppLanguage.set(ctx, tag)
        (ctx as? Activity)?.recreate()
    }
}
