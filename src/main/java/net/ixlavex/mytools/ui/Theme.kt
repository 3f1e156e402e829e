/*
 * Sets the app's Material 3 look: a light and a dark color scheme chosen by a single boolean, plus
 * small widgets built on top of them. MyToolsTheme has to wrap the screens so that MaterialTheme
 * colors and LocalDark are both available below it. GradientTopBar places a transparent app bar
 * with white content over a Gradients.header() background. TypeBadge turns a notification type
 * string into a colored pill, taking its color from typeColor and its text from typeLabel. Unknown
 * types still render, using their raw string as the label and a palette color.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotifType

// Jelzi, hogy a sötét téma aktív-e.
val LocalDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Light scheme; any role not passed here, such as error or onTertiary, keeps the default from
 * lightColorScheme.
 */
private val LightColors = lightColorScheme(
        primary = Color(0xFF3A4F7A),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFDCE3F0),
        onPrimaryContainer = Color(0xFF172033),
        secondary = Color(0xFF4A6B6B),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFDDE8E6),
        onSecondaryContainer = Color(0xFF1B2B2A),
        tertiary = Color(0xFF8A6A3B),
        tertiaryContainer = Color(0xFFEFE6D6),
        onTertiaryContainer = Color(0xFF33260F),
        background = Color(0xFFF4F5F7),
        onBackground = Color(0xFF1B1D22),
        surface = Color(0xFFFFFFFF),
        onSurface = Color(0xFF1B1D22),
        surfaceVariant = Color(0xFFE6E9EE),
        onSurfaceVariant = Color(0xFF454B57),
        errorContainer = Color(0xFFF3DEDB),
        onErrorContainer = Color(0xFF4A1812),
        outline = Color(0xFF7A8190),
    )

    /**
     * Dark counterpart where each container color from the light scheme reappears as the matching
     * onContainer color, e.g. 0xFFDCE3F0 is primaryContainer in light and onPrimaryContainer in
     * dark.
     */
    private val DarkColors = darkColorScheme(
        primary = Color(0xFFA9BAD9),
        onPrimary = Color(0xFF14203A),
        primaryContainer = Color(0xFF2D3D5C),
        onPrimaryContainer = Color(0xFFDCE3F0),
        secondary = Color(0xFF9DBDBA),
        onSecondary = Color(0xFF0F2220),
        secondaryContainer = Color(0xFF35504E),
        onSecondaryContainer = Color(0xFFDDE8E6),
        tertiary = Color(0xFFD6BC8C),
        tertiaryContainer = Color(0xFF4A3A1C),
        onTertiaryContainer = Color(0xFFEFE6D6),
        background = Color(0xFF111318),
        onBackground = Color(0xFFE3E5EA),
        surface = Color(0xFF181B21),
        onSurface = Color(0xFFE3E5EA),
        surfaceVariant = Color(0xFF262A33),
        onSurfaceVariant = Color(0xFFC0C5D0),
        errorContainer = Color(0xFF4F2420),
        onErrorContainer = Color(0xFFF3DEDB),
        outline = Color(0xFF8A91A0),
    )

    // Badge-színek azokhoz a típusokhoz, amelyeknek nincs fix színe.
    private val badgePalette = listOf(
        Color(0xFF3E5C99),
        Color(0xFF6A5A9E),
        Color(0xFF3F7A63),
        Color(0xFF9A4F6E),
        Color(0xFF9A4A4A),
        Color(0xFF3F7080),
        Color(0xFF7C5A99),
        Color(0xFF6B8240),
    )

    /**
     * The dark flag comes from the caller, not from the system setting, and the same value drives
     * both LocalDark and the scheme choice, so the two always match inside content.
     */
    @Composable
    fun MyToolsTheme(dark: Boolean, content: @Composable () -> Unit) {
        // Because LocalDark is a static local, changing dark recomposes the whole content lambda
        // instead of only the places that read it.
        CompositionLocalProvider(LocalDark provides dark) {
            MaterialTheme(
                colorScheme = if (dark) DarkColors else LightColors,
                content = content,
            )
        }
    }

    /** Fejléc-sáv gradient háttérrel, fehér szöveggel/ikonokkal.
     *  A háttér a gradientből jön; a TopAppBar háttere átlátszó marad. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun GradientTopBar(
        title: String,
        onBack: (() -> Unit)? = null,
        actions: @Composable RowScope.() -> Unit = {},
    ) {
        // The Box paints the gradient behind the bar, and the bar is sized by its own content, so
        // the gradient covers exactly the bar's height.
        Box(Modifier.background(Gradients.header()), contentAlignment = Alignment.TopStart) {
            // scrolledContainerColor is also transparent so the bar does not switch to a solid
            // fill when content scrolls under it; the back icon appears only when onBack is
            // non-null.
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { if (onBack != null) BackIcon(onBack) },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = Color.Transparent,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        }
    }

    /** Típus-badge szín: három típus fix színnel, minden más típus
     *  a NotifType.all-beli indexe alapján a badgePalette színeiből (körben). */
    fun typeColor(type: String): Color = when (type) {
        "Notification" -> Color(0xFF3A4F7A)
        "Ongoing" -> Color(0xFF3F6B68)
        "Toast" -> Color(0xFF8A6A3B)
        else -> badgePalette[NotifType.all.indexOf(type).coerceAtLeast(0) % badgePalette.size]
    }

    /**
     * Example of the color choice: a type missing from NotifType.all gives indexOf -1, which is
     * coerced to 0 and picks the first palette color; a type at index 9 gives 9 % 8 = 1, the
     * second color.
     */
    @Composable
    fun TypeBadge(type: String) {
        // White text on a fully rounded (50%) background; the padding keeps the pill slightly
        // wider than the label.
        Text(
            typeLabel(type),
            modifier = Modifier
                .background(typeColor(type), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * Composable only because stringResource needs a composition, so the label follows the device
     * locale. Matching is exact and case-sensitive, so "toast" falls to else and is shown
     * unchanged.
     */
    @Composable
    fun typeLabel(type: String): String = when (type) {
        "Recommendation" -> stringResource(R.string.type_recommendation)
        "Social" -> stringResource(R.string.type_social)
        "Status" -> stringResource(R.string.type_status)
        "System" -> stringResource(R.string.type_system)
        "Message" -> stringResource(R.string.type_message)
        "Transport" -> stringResource(R.string.type_transport)
        "Workout" -> stringResource(R.string.type_workout)
        "Progress" -> stringResource(R.string.type_progress)
        "Missed call" -> stringResource(R.string.type_missed_call)
        "Service" -> stringResource(R.string.type_service)
        "Stopwatch" -> stringResource(R.string.type_stopwatch)
        "Reminder" -> stringResource(R.string.type_reminder)
        "Navigation" -> stringResource(R.string.type_navigation)
        "Call" -> stringResource(R.string.type_call)
        "Alarm" -> stringResource(R.string.type_alarm)
        "Email" -> stringResource(R.string.type_email)
        "Error" -> stringResource(R.string.type_error)
        "Event" -> stringResource(R.string.type_event)
        "Promo" -> stringResource(R.string.type_promo)
        "Toast" -> stringResource(R.string.type_toast)
        "Ongoing" -> stringResource(R.string.type_ongoing)
        "Notification" -> stringResource(R.string.type_notification)
        "Voicemail" -> stringResource(R.string.type_voicemail)
        "Location sharing" -> stringResource(R.string.type_location_sharing)
        else -> type
    }
