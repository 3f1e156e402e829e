/*
 * Wraps the intercom screen's controls in a rounded card inside a lazy list item, taking all
 * fifteen pieces of screen state as parameters and passing every one straight to
 * IntercomScreenColumnContent. The card keeps no state of its own; the states and permission
 * launchers belong to the caller, so changes made by the inner content land in the caller's state.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import net.ixlavex.mytools.intercom.Mp3Recorder
import net.ixlavex.mytools.intercom.Peer

// List item holding the recording/sending controls in a full-width card.
@Composable
internal fun LazyItemScope.IntercomScreenCardItem(
    phase: MutableState<Phase>,
    peers: State<List<Peer>>,
    selected: State<Set<String>>,
    sending: MutableState<Boolean>,
    elapsed: MutableIntState,
    pushToTalk: MutableState<Boolean>,
    ctx: Context,
    recorder: MutableState<Mp3Recorder?>,
    file: MutableState<File?>,
    status: MutableState<String?>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    pttPermission: ManagedActivityResultLauncher<String, Boolean>,
    nowPlaying: State<String?>,
    autoDeleteSent: MutableState<Boolean>,
    autoDeleteReceived: MutableState<Boolean>,
) {
    // The card uses the theme's surfaceVariant colour and 20 dp rounded corners, setting it apart
    // from neighbouring items.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        // Arguments are positional, so their order must match IntercomScreenColumnContent's
        // parameters; swapping two states of the same type, such as the two auto-delete flags,
        // would still compile.
        IntercomScreenColumnContent(
            phase, peers, selected, sending, elapsed, pushToTalk, ctx, recorder, file, status,
            micPermission, pttPermission, nowPlaying, autoDeleteSent, autoDeleteReceived,
        )
    }
}
