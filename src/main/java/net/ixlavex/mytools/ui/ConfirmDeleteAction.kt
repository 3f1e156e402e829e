package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.CallEntry
import net.ixlavex.mytools.data.Logger

// 确认删除；正在播放的通话先停止播放
internal class ConfirmDeleteAction(
    private val withFile: Boolean,
    private val playback: Playback,
    private val c: CallEntry,
    private val confirmDelete: MutableState<Pair<CallEntry, Boolean>?>
) : () -> Unit {
    override fun invoke() {
        val playingId = playback.id
        // Stop playback of this call before its row (and file) is deleted underneath the player.
        if (playingId != null && playingId == c.id) playback.stop()
        if (withFile) {
            Logger.async(DeleteCallWithFile(c))
        } else {
            Logger.async(DeleteCallOnly(c))
        }
        // The dialog closes at once; the delete itself runs asynchronously.
        confirmDelete.value = null
    }
}
