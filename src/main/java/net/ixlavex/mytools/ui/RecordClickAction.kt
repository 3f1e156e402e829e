/*
 * Click handler for the record button that starts recording only when microphone permission is
 * granted. If the permission is there, it calls startRecording with the recorder, file, elapsed
 * counter, status and phase. If not, it launches the permission request and does not record on
 * this click.
 */
package net.ixlavex.mytools.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.io.File
import net.ixlavex.mytools.intercom.Mp3Recorder

internal class RecordClickAction(
    private val ctx: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val recorder: MutableState<Mp3Recorder?>,
    private val file: MutableState<File?>,
    private val elapsed: MutableIntState,
    private val status: MutableState<String?>,
    private val phase: MutableState<Phase>,
) : () -> Unit {
    override fun invoke() {
        // Permission is checked on every click because the user can take it back between clicks.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startRecording(ctx, recorder, file, elapsed, status, phase)
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }

    }
}
