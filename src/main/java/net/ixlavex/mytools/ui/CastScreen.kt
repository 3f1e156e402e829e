/*
 * Renders the wireless display receiver screen from two observed states, Wfd.state and
 * Privileged.state, and recomposes whenever either emits. A status card maps the cast state to a
 * colour, a headline and a detail line, and holds a switch that starts or stops WfdService. A
 * picker stores the minimum resolution in Prefs. The video area embeds a surface only while
 * streaming and shows placeholder text otherwise. A saveable fullscreen flag, set by double tap or
 * the button and cleared by double tap or BACK, makes CastScreen return early with only the video
 * and hides the system bars.
 */
package net.ixlavex.mytools.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import net.ixlavex.mytools.R
import net.ixlavex.mytools.cast.Privileged
import net.ixlavex.mytools.cast.Wfd
import net.ixlavex.mytools.cast.WfdService
import net.ixlavex.mytools.cast.WFD_MODES
import net.ixlavex.mytools.cast.modeForKey
import net.ixlavex.mytools.cast.recommendedMode
import net.ixlavex.mytools.data.Prefs

/**
 * Wireless display screen: reflects [Wfd.state] and shows the incoming stream.
 */
@Composable
fun CastScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val castState by Wfd.state.collectAsState()
    val privState by Privileged.state.collectAsState()
    // True while the video fills the screen; survives rotation.
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    // Whether the receiver is switched on, seeded from the running service.
    var active by remember { mutableStateOf(WfdService.running) }

    // Connect the privileged channel while the screen is shown.
    DisposableEffect(Unit) {
        // Keyed on Unit, so connect runs once per entry into composition and not on recomposition.
        Privileged.connect(context)
        onDispose { }
    }
    // Full screen hides the system bars and publishes the flag through [CastFullscreen].
    DisposableEffect(fullscreen) {
        // Keyed on fullscreen, so each toggle disposes the previous run before this one. Turning
        // it off runs onDispose, which shows the bars, and then the else branch shows them again.
        // Leaving the screen while in full screen still restores the bars through onDispose.
        CastFullscreen.on.value = fullscreen
        // If the context is not an Activity, ctrl is null and every bar call below does nothing,
        // while the flag above is still published.
        val window = (context as? Activity)?.window
        val ctrl = window?.let { WindowInsetsControllerCompat(it, it.decorView) }
        if (fullscreen) {
            ctrl?.hide(WindowInsetsCompat.Type.systemBars())
            // Lets a swipe reveal the bars temporarily without leaving full screen.
            ctrl?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            ctrl?.show(WindowInsetsCompat.Type.systemBars())
        }
        onDispose { ctrl?.show(WindowInsetsCompat.Type.systemBars()) }
    }
    // BACK only leaves full screen while it is on.
    BackHandler(enabled = fullscreen) { fullscreen = false }

    // The early return skips the Scaffold entirely. Video is called here from a different place
    // than in the card layout, so switching modes builds a new video view.
    if (fullscreen) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            Video(castState, Modifier.fillMaxSize(), onDoubleTap = { fullscreen = false })
        }
        return
    }

    Scaffold(
        topBar = { GradientTopBar(stringResource(R.string.cast_title), onBack) { } },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = containerFor(castState)),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        headline(castState),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(detail(castState), style = MaterialTheme.typography.bodySmall)
                    if (castState is Wfd.State.NeedsShizuku) ShizukuHelp(privState)
                    // Flips the local flag immediately and asks the service to start or stop. The
                    // headline and detail follow Wfd.state separately, not this flag.
                    Switch(
                        checked = active,
                        onCheckedChange = {
                            active = it
                            if (it) WfdService.start(context) else WfdService.stop(context)
                        },
                    )
                }
            }

            // The minimum-resolution picker.
            ResolutionPicker(Modifier.padding(top = 12.dp))

            // The video surface.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .aspectRatio(16f / 9f)
                    .background(Color.Black, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Inline, a double tap enters full screen. The same gesture in the full screen
                // branch leaves it.
                Video(castState, Modifier.fillMaxSize(), onDoubleTap = { fullscreen = true })
                TextButton(
                    onClick = { fullscreen = true },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                ) { Text(stringResource(R.string.cast_full_screen), color = Color.White) }
            }

            Text(
                text = stringResource(R.string.cast_hint),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 16.dp),
            )
        }
    }
}

/**
 * The video area: the stream while streaming, otherwise a placeholder text.
 * A double tap anywhere calls [onDoubleTap].
 */
@Composable
private fun Video(state: Wfd.State, modifier: Modifier, onDoubleTap: () -> Unit) {
    Box(
        modifier = modifier.pointerInput(Unit) { detectTapGestures(onDoubleTap = VideoDoubleTapListener(onDoubleTap)) },
        contentAlignment = Alignment.Center,
    ) {
        if (state is Wfd.State.Streaming) {
            // The view exists only in the Streaming state. Any other state removes it from
            // composition and shows the placeholder text.
            AndroidView(factory = SurfaceViewFactory, modifier = Modifier.fillMaxSize())
        } else {
            Text(
                text = placeholder(state),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(24.dp),
            )
        }
    }
}

/**
 * The resolution picker: "auto" or one of [WFD_MODES], stored in [Prefs.wirelessDisplayMode].
 * The mode recommended for this screen is highlighted in the list.
 */
@Composable
private fun ResolutionPicker(modifier: Modifier = Modifier) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Recomputed only when the screen size in dp changes. The size is converted to whole pixels
    // first; for example 411×914 dp at density 2.625 gives 1078.875 and 2399.25, truncated to
    // 1078×2399.
    val recommended = remember(configuration.screenWidthDp, configuration.screenHeightDp) {
        with(density) {
            recommendedMode(
                configuration.screenWidthDp.dp.toPx().toInt(),
                configuration.screenHeightDp.dp.toPx().toInt(),
            )
        }
    }
    var open by remember { mutableStateOf(false) }
    // Read from Prefs once. Every menu choice writes both this state and the pref, so the two stay
    // equal while the picker is shown.
    var key by remember { mutableStateOf(Prefs.wirelessDisplayMode) }
    val chosen = modeForKey(key)
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.cast_resolution_title), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
        Box {
            TextButton(onClick = { open = true }) {
                // When modeForKey finds no mode for the stored key, as with "auto", the button
                // shows the localized auto label.
                Text(chosen?.label ?: stringResource(R.string.cast_resolution_auto))
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.cast_resolution_auto)) },
                    onClick = { key = "auto"; Prefs.wirelessDisplayMode = key; open = false },
                )
                WFD_MODES.forEach { m ->
                    DropdownMenuItem(
                        text = {
                            Text(m.label, fontWeight = if (m == recommended) FontWeight.Bold else null)
                        },
                        onClick = { key = m.key; Prefs.wirelessDisplayMode = key; open = false },
                    )
                }
            }
        }
        Text(
            text = stringResource(R.string.cast_resolution_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}

/** Explains why Shizuku is needed and, without permission, offers to request it. */
@Composable
private fun ShizukuHelp(shizuku: Privileged.State) {
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.cast_shizuku_why_title), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.cast_shizuku_why_text), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.cast_shizuku_steps), style = MaterialTheme.typography.bodySmall)
        // The request button appears only in the NoPermission state. Other Privileged states show
        // the explanation alone.
        if (shizuku is Privileged.State.NoPermission) {
            Button(onClick = RequestShizukuPermission) { Text(stringResource(R.string.cast_shizuku_ask)) }
        }
    }
}

@Composable
private fun containerFor(state: Wfd.State) = when {
    state is Wfd.State.Streaming -> MaterialTheme.colorScheme.secondaryContainer
    state is Wfd.State.Failed || state is Wfd.State.NeedsShizuku ||
        state is Wfd.State.TakenOver -> MaterialTheme.colorScheme.errorContainer
    else -> MaterialTheme.colorScheme.tertiaryContainer
}

@Composable
private fun headline(state: Wfd.State): String = when (state) {
    is Wfd.State.Off -> stringResource(R.string.cast_headline_off)
    is Wfd.State.Starting -> stringResource(R.string.cast_starting)
    is Wfd.State.Waiting -> stringResource(R.string.cast_headline_waiting)
    is Wfd.State.Linked -> stringResource(R.string.cast_headline_connecting)
    is Wfd.State.Streaming -> stringResource(R.string.cast_headline_showing, state.source)
    is Wfd.State.NeedsShizuku -> stringResource(R.string.cast_headline_no_shizuku)
    is Wfd.State.TakenOver -> stringResource(R.string.cast_headline_taken_over)
    is Wfd.State.Failed -> stringResource(R.string.cast_headline_failed)
}

@Composable
private fun detail(state: Wfd.State): String = when (state) {
    is Wfd.State.Off -> stringResource(R.string.cast_detail_off)
    is Wfd.State.Starting -> stringResource(R.string.cast_detail_starting)
    is Wfd.State.Waiting -> stringResource(R.string.cast_detail_waiting)
    is Wfd.State.Linked -> stringResource(R.string.cast_detail_linked, state.source)
    is Wfd.State.Streaming -> stringResource(if (state.showing) R.string.cast_detail_connected else R.string.cast_detail_not_drawing)
    is Wfd.State.NeedsShizuku -> stringResource(R.string.cast_detail_start_shizuku)
    is Wfd.State.TakenOver -> stringResource(R.string.cast_detail_taken_over)
    is Wfd.State.Failed -> state.message
}

/** What the video area shows before pixels arrive. */
@Composable
private fun placeholder(state: Wfd.State): String = when (state) {
    is Wfd.State.Waiting -> stringResource(R.string.cast_placeholder_waiting)
    is Wfd.State.Off -> stringResource(R.string.cast_off)
    else -> headline(state)
}
