/*
 * Runs the receiver's half of an RTSP control conversation over one socket. run() reads messages
 * in a loop: requests from the source go to handleRequest, and replies to our own requests go to
 * handleResponse. A SET_PARAMETER trigger makes this side send SETUP or PLAY, pause, or tear down.
 * The first 200 reply carrying a Session header stores the session id and sends PLAY. All writes
 * go through write() under writeLock, which also guards the CSeq counter and the keyframe
 * throttle, so messages from requestKeyframe or teardown on another thread never interleave with
 * replies from the read loop.
 */
package net.ixlavex.mytools.cast

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.nio.charset.Charset

/**
 * The receiver side of the WFD negotiation.
 */
class RtspSession(
    private val socket: Socket,
    private val offeredFormats: String,
    private val log: (String) -> Unit,
) {
    /**
     * readLine pulls one byte at a time, so the buffer avoids a socket read per byte.
     */
    private val input = BufferedInputStream(socket.getInputStream())
    private val output = socket.getOutputStream()

    /**
     * Target for SETUP, PLAY, TEARDOWN and IDR requests until the source sends
     * wfd_presentation_URL.
     */
    private var presentationUrl = "rtsp://localhost/wfd1.0/streamid=0"
    /**
     * Stays null until a 200 reply carries a Session header; while null, teardown sends no
     * TEARDOWN and sendPlay does nothing.
     */
    private var sessionId: String? = null
    /**
     * Numbers only the requests we originate; responses echo the source's CSeq instead.
     */
    private var ourCseq = 1
    private val writeLock = Any()

    /** True once we have asked the source to play. */
    @Volatile var playing = false
        private set

    /** Block until the control connection ends. */
    fun run() {
        socket.tcpNoDelay = true
        while (!socket.isClosed) {
            // A null message means the stream ended, which stops the loop even while the socket is
            // still open.
            val m = readMessage() ?: break
            if (m.isResponse) handleResponse(m) else handleRequest(m)
        }
        log("session ended")
    }

    fun teardown() {
        // Each step is wrapped separately, so a failed TEARDOWN write still closes the socket,
        // which stops run()'s read loop.
        runCatching { sessionId?.let { request("TEARDOWN", presentationUrl, mapOf("Session" to it)) } }
        runCatching { socket.close() }
    }

    /** Ask the source for an IDR frame, at most once per [KEYFRAME_REQUEST_GAP_MS]. */
    fun requestKeyframe() {
        if (!playing) return
        val now = System.currentTimeMillis()
        // Check and update share the lock, so two simultaneous callers send one request; at 10_000
        // ms then 10_400 ms the second returns, at 11_000 ms it passes because 1000 is not below
        // the gap.
        synchronized(writeLock) {
            if (now - lastKeyframeRequest < KEYFRAME_REQUEST_GAP_MS) return
            lastKeyframeRequest = now
        }
        // Write failures are swallowed so a broken connection does not reach the caller.
        runCatching { request("SET_PARAMETER", presentationUrl, body = "wfd_idr_request\r\n") }
    }

    private fun handleRequest(m: Message) {
        when (m.method) {
            "OPTIONS" -> {
                // Answer the source's OPTIONS, then send our own.
                respond(m.cseq, extra = mapOf(
                    "Public" to "org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER",
                ))
                request("OPTIONS", "*", mapOf("Require" to "org.wfa.wfd1.0"))
            }
            "GET_PARAMETER" -> if (m.body.isBlank()) respond(m.cseq) else respond(m.cseq, body = capabilitiesFor(m.body))
            "SET_PARAMETER" -> {
                parameterOf(m.body, "wfd_presentation_URL")
                    ?.split(" ")?.firstOrNull { it.startsWith("rtsp://") }
                    ?.also { presentationUrl = it; log("presentation URL $it") }

                parameterOf(m.body, "wfd_video_formats")
                    ?.also { log("source chose video $it") }

                // Read before responding so the reply goes out ahead of the action it triggers.
                val trigger = parameterOf(m.body, "wfd_trigger_method")
                respond(m.cseq)

                // The trigger is acted on only after the SET_PARAMETER has been answered.
                when (trigger) {
                    "SETUP" -> sendSetup()
                    "PLAY" -> sendPlay()
                    "PAUSE" -> playing = false
                    "TEARDOWN" -> teardown()
                }
            }
            "TEARDOWN" -> { respond(m.cseq); playing = false; runCatching { socket.close() } }
            else -> {
                log("unhandled ${m.method}")
                // Anything else, such as a SETUP sent by the source, gets 501.
                respond(m.cseq, "501 Not Implemented")
            }
        }
    }

    private fun handleResponse(m: Message) {
        // A status line "RTSP/1.0 200 OK" arrives here as "200 OK"; any other status is only
        // logged.
        if (!m.status.startsWith("200")) { log("source answered ${m.status}"); return }
        // "abc;timeout=30" yields "abc". Only the first id is taken, so later replies carrying the
        // same Session header do not send PLAY again.
        m.headers["session"]?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() && sessionId == null }?.let {
            sessionId = it
            log("session id $it")
            sendPlay()
        }
    }

    private fun sendSetup() {
        request("SETUP", presentationUrl, mapOf("Transport" to "RTP/AVP/UDP;unicast;client_port=$RTP_PORT"))
    }

    private fun sendPlay() {
        // Before a session exists this returns silently; handleResponse calls it again once the id
        // arrives.
        val session = sessionId ?: return
        request("PLAY", presentationUrl, mapOf("Session" to session))
        // Set as soon as PLAY is written, not when the source confirms it.
        playing = true
        log("asked the source to play")
    }

    /**
     * Answer each requested parameter; anything we don't support is "none".
     */
    private fun capabilitiesFor(requested: String): String = buildString {
        // Each body line names one parameter, with an optional trailing colon stripped; blank
        // lines, including a trailing CRLF, are skipped.
        for (name in requested.lines().map { it.trim().removeSuffix(":").trim() }) {
            if (name.isEmpty()) continue
            val value = when (name) {
                "wfd_video_formats" -> offeredFormats
                "wfd_audio_codecs" -> AUDIO_CODECS
                "wfd_client_rtp_ports" -> "RTP/AVP/UDP;unicast $RTP_PORT 0 mode=play"
                "wfd_connector_type" -> "05"
                else -> "none"
            }
            append("$name: $value\r\n")
        }
    }

    // ------------------------------------------------------------------ wire

    private fun respond(cseq: String, status: String = "200 OK", body: String = "", extra: Map<String, String> = emptyMap()) {
        val sb = StringBuilder("RTSP/1.0 $status\r\nCSeq: $cseq\r\n")
        extra.forEach { (k, v) -> sb.append("$k: $v\r\n") }
        // Length counts encoded bytes, which in ISO-8859-1 equals the character count.
        if (body.isNotEmpty()) sb.append("Content-Type: text/parameters\r\nContent-Length: ${body.toByteArray(CHARSET).size}\r\n")
        sb.append("\r\n").append(body)
        write(sb.toString())
    }

    private fun request(method: String, target: String, headers: Map<String, String> = emptyMap(), body: String = "") {
        // Taken under the lock so that concurrent requests never reuse a number.
        val cseq = synchronized(writeLock) { ourCseq++ }
        val sb = StringBuilder("$method $target RTSP/1.0\r\nCSeq: $cseq\r\n")
        headers.forEach { (k, v) -> sb.append("$k: $v\r\n") }
        if (body.isNotEmpty()) sb.append("Content-Type: text/parameters\r\nContent-Length: ${body.toByteArray(CHARSET).size}\r\n")
        sb.append("\r\n").append(body)
        write(sb.toString())
        log("> $method $target")
    }

    /**
     * Holding the lock across write and flush keeps each message contiguous on the wire.
     */
    private fun write(text: String) = synchronized(writeLock) {
        output.write(text.toByteArray(CHARSET))
        output.flush()
    }

    /**
     * A response carries status and an empty method, and a request the reverse. Header keys are
     * lowercased, and cseq falls back to "1" when absent.
     */
    private class Message(
        val isResponse: Boolean,
        val method: String,
        val status: String,
        val headers: Map<String, String>,
        val body: String,
    ) { val cseq: String get() = headers["cseq"] ?: "1" }

    /** Read one RTSP message, or null when the source has closed the line. */
    private fun readMessage(): Message? {
        val first = readLine() ?: return null
        // Skips blank lines between messages.
        if (first.isEmpty()) return readMessage()

        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine() ?: return null
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Lines without a colon, or starting with one, are dropped; a repeated header keeps
            // its last value.
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }

        // A missing or non-numeric length means no body is read.
        val length = headers["content-length"]?.trim()?.toIntOrNull() ?: 0
        val body = if (length > 0) {
            // A 20000-byte body is read through an 8192-byte chunk over at least three reads.
            val chunk = ByteArray(minOf(length, READ_CHUNK_SIZE))
            val buf = ByteArrayOutputStream(chunk.size)
            var remaining = length
            while (remaining > 0) {
                val n = input.read(chunk, 0, minOf(remaining, chunk.size))
                // On early end of stream the body keeps only the bytes that arrived.
                if (n < 0) break
                buf.write(chunk, 0, n)
                remaining -= n
            }
            String(buf.toByteArray(), CHARSET)
        } else ""

        log("< ${first.trim()}")
        return if (first.startsWith("RTSP/"))
            Message(true, "", first.removePrefix("RTSP/1.0").trim(), headers, body)
        else
            Message(false, first.substringBefore(' ').uppercase(), "", headers, body)
    }

    private fun readLine(): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            // A final unterminated line is still returned; null only when nothing was read.
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            // Both CRLF and bare LF end a line.
            if (c == '\n'.code) return sb.toString().removeSuffix("\r")
            sb.append(c.toChar())
        }
    }

    /**
     * "wfd_trigger_method: SETUP" yields "SETUP"; a missing line, empty value or "none" yields
     * null.
     */
    private fun parameterOf(body: String, name: String): String? =
        body.lines().firstOrNull { it.trim().startsWith("$name:") }
            ?.substringAfter(':')?.trim()?.takeIf { it.isNotEmpty() && it != "none" }

    private companion object {
        /**
         * ISO-8859-1 maps each byte to one char and back, matching readLine's byte-to-char
         * conversion.
         */
        val CHARSET: Charset = Charsets.ISO_8859_1

        /** Size of the buffer a message body is read through. */
        const val READ_CHUNK_SIZE = 8192

        /** Minimum time between two IDR requests. */
        const val KEYFRAME_REQUEST_GAP_MS = 1_000L
    }

    /**
     * Guarded by writeLock; starting at 0, the first request always passes the gap check.
     */
    private var lastKeyframeRequest = 0L
}
