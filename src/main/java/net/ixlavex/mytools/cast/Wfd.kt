/*
 * Turns the device into a wireless display sink. `start` connects the privileged helper, and a
 * pooled task waits for its binder; once it is ready, the helper is told to advertise and a
 * scheduled poll reads its link status every two seconds. When the status reports a formed link
 * with a peer, a pooled task dials the peer's RTSP port and runs the session, wiring RTP reception
 * into the TS demuxer, which feeds the video decoder and the audio player. The `wanted` flag and
 * the `starts` counter are shared by caller threads, the pool and the poller, and `stop` clears
 * the flag, cancels polling and ends the session.
 */
package net.ixlavex.mytools.cast

import android.content.Context
import android.util.Log
import android.view.Surface
import net.ixlavex.mytools.App
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.DebugLog
import net.ixlavex.mytools.data.Prefs
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Makes this device appear as a wireless display (WFD sink) to a source, and renders
 * what arrives into the attached surface.
 *
 * Orchestration only. The media work lives in its neighbours:
 *  - Privileged    binder to the helper service
 *  - RtspSession   the RTSP session with the source
 *  - RtpReceiver   RTP/UDP reception
 *  - TsDemuxer     MPEG-TS demuxing
 *  - AudioPlayer   audio playback
 *  - VideoDecoder  video decoding into the surface
 */
object Wfd {
    /**
     * Applies per port, so a dial whose two ports both time out gives up after about ten seconds.
     */
    private const val DIAL_TIMEOUT_MS = 5_000
    /**
     * Used as a fixed delay, so it is measured from the end of one poll to the start of the next.
     */
    private const val POLL_MS = 2_000L

    // Video size handed to the decoder.
    private const val INITIAL_WIDTH = 1920
    private const val INITIAL_HEIGHT = 1080

    /**
     * `stop` leaves TakenOver and Failed in place so the reason stays visible; every other state
     * becomes Off.
     */
    sealed interface State {
        data object Off : State
        data object NeedsShizuku : State
        data object Starting : State
        /** Advertising as a sink; nobody has connected. */
        data object Waiting : State
        /** Another app took the wireless display. */
        data object TakenOver : State
        data class Linked(val source: String) : State
        data class Streaming(val source: String, val showing: Boolean) : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Off)
    val state: StateFlow<State> = _state

    /**
     * Mirrors `wanted`, so it turns false as soon as `stop` or a failure clears the flag, even
     * before `state` changes.
     */
    val running: Boolean get() = wanted

    private val pool = Executors.newCachedThreadPool()
    private val poller = Executors.newSingleThreadScheduledExecutor()
    private var pollHandle: ScheduledFuture<*>? = null
    /** Counts starts, so a wait from before a stop and a new start ends instead of advertising too. */
    @Volatile private var starts = 0
    /**
     * Set by `pollLink` before a dial is queued and cleared in the `finally` of `dial`, so only
     * one dial runs at a time.
     */
    private val dialling = AtomicBoolean(false)

    @Volatile private var wanted = false
    @Volatile private var surface: Surface? = null

    /**
     * Set together by `runSession` and cleared together by `endSession`.
     */
    private var session: RtspSession? = null
    private var receiver: RtpReceiver? = null
    private var demuxer: TsDemuxer? = null
    private var decoder: VideoDecoder? = null
    private var audio: AudioPlayer? = null

    fun start(ctx: Context) {
        if (wanted) return
        wanted = true
        _state.value = State.Starting
        Privileged.connect(ctx)
        // A later stop and start bumps `starts`, so this waiter sees `mine != starts` and exits
        // instead of advertising a second time.
        val mine = ++starts

        // The binder arrives asynchronously; poll for it.
        pool.execute {
            var waited = 0
            // Checks at waited = 0, 2000, …, 14000, which is eight looks at the helper before
            // giving up.
            while (wanted && mine == starts && waited < 15_000) {
                when (val s = Privileged.state.value) {
                    is Privileged.State.Ready -> {
                        beginAdvertising(s.service)
                        return@execute
                    }
                    is Privileged.State.Failed -> {
                        _state.value = State.Failed(s.message)
                        wanted = false
                        return@execute
                    }
                    is Privileged.State.NotRunning, is Privileged.State.NoPermission -> { /* keep waiting */ }
                    is Privileged.State.Binding -> Unit
                }
                Thread.sleep(2_000)
                waited += 2_000
            }
            // Only the current, still-wanted start reports NeedsShizuku; a stopped or superseded
            // waiter exits silently.
            if (wanted && mine == starts) {
                // The helper never became ready, so we cannot advertise.
                _state.value = State.NeedsShizuku
                wanted = false
            }
        }
    }

    fun stop() {
        wanted = false
        // cancel(false) does not interrupt a poll already running; that poll returns early once it
        // sees `wanted` is false.
        pollHandle?.cancel(false); pollHandle = null
        endSession()
        runCatching { Privileged.service?.stop() }
        Privileged.disconnect()
        if (_state.value !is State.TakenOver && _state.value !is State.Failed) _state.value = State.Off
    }

    /**
     * Sets or clears the surface the video is decoded into.
     */
    fun attachSurface(s: Surface?) {
        surface = s
        decoder?.let {
            // The fresh decoder gets a keyframe request so it has a frame to start from.
            if (s == null) it.stop() else it.start(s, INITIAL_WIDTH, INITIAL_HEIGHT).also { _ -> session?.requestKeyframe() }
        }
        (_state.value as? State.Streaming)?.let { _state.value = it.copy(showing = s != null) }
    }

    // ── Discovery ──

    private fun beginAdvertising(svc: IWfdPrivileged) {
        // `svc.start` yields null on success or an error text. A thrown call and an error text
        // both end in Failed, and the `return`s leave `beginAdvertising` itself because these
        // lambdas are inline.
        runCatching { svc.start(RTSP_CONTROL_PORT) }
            .onFailure { _state.value = State.Failed(App.str(R.string.cast_err_helper_died, it.toString())); wanted = false; return }
            .onSuccess { err ->
                if (err != null) { _state.value = State.Failed(err); wanted = false; return }
            }
        _state.value = State.Waiting
        log("advertising as a wireless display")
        // The runCatching matters because a scheduled task that throws is never run again by the
        // executor.
        pollHandle = poller.scheduleWithFixedDelay({ runCatching { pollLink() } }, 0, POLL_MS, TimeUnit.MILLISECONDS)
    }

    private fun pollLink() {
        if (!wanted) return
        // A missing service and a throwing call both give null, which is treated as the helper
        // having gone away.
        val link = runCatching { Privileged.service?.link() }.getOrNull()
            ?: return Unit.also { _state.value = State.NeedsShizuku; wanted = false }

        when {
            // Another app took the display; do not take it back.
            link == "taken-over" -> {
                log("another app took the wireless display; switching off")
                stop()
                // Set after `stop`, which would otherwise have left the state at Off.
                _state.value = State.TakenOver
            }
            link.startsWith("error ") -> {
                // Failed is set before `stop`, so `stop` keeps it.
                _state.value = State.Failed(link.removePrefix("error "))
                stop()
            }
            link.startsWith("formed ") -> {
                // "formed <peer>" yields the peer; "formed null" and "formed " give "null" or a
                // blank and are ignored.
                link.split(" ").getOrNull(1)?.takeIf { it.isNotBlank() && it != "null" }?.let { peer ->
                    if (session == null && dialling.compareAndSet(false, true)) {
                        _state.value = State.Linked(peer)
                        pool.execute { dial(peer) }
                    }
                }
            }
            link == "idle" -> {
                if (session != null) { log("the source went away"); endSession() }
                if (_state.value !is State.Waiting) _state.value = State.Waiting
            }
        }
    }

    private fun dial(owner: String) {
        try {
            // Try port 7236 first, then 7250.
            for (port in intArrayOf(RTSP_CONTROL_PORT, MICE_CONTROL_PORT)) {
                val socket = Socket()
                try {
                    socket.connect(InetSocketAddress(owner, port), DIAL_TIMEOUT_MS)
                } catch (e: Exception) {
                    runCatching { socket.close() }
                    log("$owner:$port did not answer ($e)")
                    continue
                }
                log("connected to the source at $owner:$port")
                // Blocks for the whole session, so `dialling` stays true and no second dial starts
                // until it ends.
                runSession(socket, owner)
                return
            }
            // State stays Linked; once `dialling` clears, the next poll that still sees a formed
            // link dials again.
            log("no RTSP port answered on $owner")
        } finally {
            dialling.set(false)
        }
    }

    // ── Session ──

    private fun runSession(socket: Socket, owner: String) {
        // null means no forced mode; every supported mode is offered.
        val forced = modeForKey(Prefs.wirelessDisplayMode)
        log("offering ${forced?.label ?: "every supported mode"}")

        val rtsp = RtspSession(socket, videoFormats(forced), ::log)
        session = rtsp

        val audioPlayer = AudioPlayer(::log)
        // The decoder asks for keyframes through this same session.
        val video = VideoDecoder({ rtsp.requestKeyframe() }, ::log)
        val ts = TsDemuxer(
            onVideo = video::feed,
            onAudio = audioPlayer::feed,
            log = ::log,
        )
        val rtp = RtpReceiver(
            port = RTP_PORT,
            onTs = ts::feed,
            onLoss = { ts.reset(); rtsp.requestKeyframe() },
            log = ::log,
        )
        audio = audioPlayer; decoder = video; demuxer = ts; receiver = rtp

        rtp.start()
        // With no surface yet, the decoder stays unstarted until `attachSurface` starts it.
        surface?.let { video.start(it, INITIAL_WIDTH, INITIAL_HEIGHT) }
        _state.value = State.Streaming(owner, surface != null)

        // Blocks until the source goes away.
        runCatching { rtsp.run() }

        // The identity check skips teardown when `stop` or an idle poll already ended this session
        // or a newer one replaced it.
        if (session === rtsp) endSession()
        // The helper is still advertising, so the state goes back to Waiting for the next source.
        if (wanted) _state.value = State.Waiting
    }

    private fun endSession() {
        // A failing teardown is swallowed so the receiver, decoder and audio still get stopped.
        runCatching { session?.teardown() }
        session = null
        receiver?.stop()
        receiver = null
        decoder?.stop()
        decoder = null
        audio?.stop()
        audio = null
        demuxer = null
    }

    // ── Shared with the submodules ──

    fun log(message: String) {
        // Does nothing unless diagnostic logging is on; otherwise the message goes to both logcat
        // and DebugLog.
        if (!Prefs.diagnosticLogging) return
        Log.d("wfd", message)
        DebugLog.add('D', "wfd", message)
    }

}
