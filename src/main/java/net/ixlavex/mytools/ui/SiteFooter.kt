package net.ixlavex.mytools.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.BuildConfig
import net.ixlavex.mytools.R

/** The last line of the help guide: the app's name and version, and its web page. */
@Composable
fun SiteFooter() {
    val uriHandler = LocalUriHandler.current
    val url = stringResource(R.string.full_version_url)
    Text(
        "${stringResource(R.string.app_name)} ${BuildConfig.VERSION_NAME}\n$url",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clickable { uriHandler.openUri(url) }.padding(vertical = 8.dp),
    )
}
