/*
 * Builds the intercom screen's lazy list in a fixed order: an optional setup banner, the peer
 * section, the control card, then the inbox. All state comes in as holders owned by the caller.
 * Their current values decide which rows appear. The control card and message rows receive the
 * holders themselves, so their changes reach the caller. setTicked is a separate helper that
 * writes one peer's selection change to Prefs.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.IntercomCrypto
import net.ixlavex.mytools.intercom.Mp3Recorder
import net.ixlavex.mytools.intercom.Peer
import net.ixlavex.mytools.intercom.PeerKey

/**
 * 인터컴 화면의 LazyColumn 내용. 대상 목록과 컨트롤 카드, 그리고 수신함을
 * item/items 로 내보낸다. 상태는 부모(IntercomScreen)의 State holder 로 받는다.
 */
internal class IntercomListContent(
    private val onSettings: () -> Unit,
    private val peers: State<List<Peer>>,
    private val selected: State<Set<String>>,
    private val phase: MutableState<Phase>,
    private val sending: MutableState<Boolean>,
    private val elapsed: MutableIntState,
    private val pushToTalk: MutableState<Boolean>,
    private val ctx: Context,
    private val recorder: MutableState<Mp3Recorder?>,
    private val file: MutableState<File?>,
    private val status: MutableState<String?>,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pttPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val nowPlaying: State<String?>,
    private val autoDeleteSent: MutableState<Boolean>,
    private val autoDeleteReceived: MutableState<Boolean>,
    private val messages: State<List<IntercomMessage>>,
    private val openMessage: MutableState<IntercomMessage?>,
) : (LazyListScope) -> Unit {
    /**
     * The order of the item and items calls below is the on-screen row order.
     */
    override fun invoke(lazyColumn: LazyListScope): Unit = with(lazyColumn) {
        // The banner row exists only while IntercomCrypto.configured is false, and it gets
        // onSettings as its action.
        if (!IntercomCrypto.configured) {
            item(content = IntercomSettingsBanner(onSettings))
        }
        // === 컨트롤 카드 (대상 / 녹음 / 상대에게 보내기) ===
        item(content = peersHeader)
        // An empty peer list adds one placeholder row, and the header row stays either way; the
        // inbox below follows the same rule.
        if (peers.value.isEmpty()) item(content = noPeersItem)
        // Rows are counted from peers.value.size and keyed through IntercomItemKey, so Compose can
        // match each peer row across list changes.
        items(
            peers.value.size, key = IntercomItemKey(PeerKey, peers.value),
            // Called directly: the compose compiler gives classes of composable function type no
            // working interface bridge.
            itemContent = { IntercomItemContent(peers.value, selected)(this, it) },
        )
        item(content = controlsHeader)

        // 녹음 / Push-to-talk / 전송 버튼 / 오류 + 상태 영역.
        item {
            IntercomScreenCardItem(
                phase, peers, selected, sending, elapsed, pushToTalk, ctx, recorder,
                file, status, micPermission, pttPermission, nowPlaying, autoDeleteSent,
                autoDeleteReceived
            )
        }

        // === 수신함 ===
        item(content = inboxHeader)
        if (messages.value.isEmpty()) item(content = emptyInboxItem)

        // Each message is keyed by its id, so ids must be unique, because LazyColumn rejects
        // duplicate keys; a row counts as playing only while nowPlaying holds exactly its
        // audioPath.
        items(
            items = messages.value, key = { it.id },
        ) { message ->
            ReceivedItem(
                message = message,
                playing = nowPlaying.value == message.audioPath,
                onClick = IntercomMessageOpenAction(message, openMessage),
                onPlay = IntercomMessagePlayAction(message, ctx, nowPlaying),
            )
        }
    }

    companion object {
        /**
         * 한 상대의 선택 상태 토글 — 켤 때는 key 를 더하고, 끌 때는 key 와
         * 주소(addressOf) 표식을 **둘 다** 뺀다.
         */
        internal fun setTicked(peer: Peer, state: State<Set<String>>, checked: Boolean) {
            // Example: with {a} and checked set, a peer with key b gives {a, b}. Unchecked, both b
            // and addressOf(peer) are removed, and entries that are absent are simply ignored.
            val next = if (checked) state.value + peer.key
            else state.value - peer.key - addressOf(peer)
            // The new set is written only to Prefs, and state itself is not assigned here.
            Prefs.setIntercomSelected(next)
        }
    }
}
