// Stand-in for a Wi-Fi Display (Miracast) source, such as a computer or phone casting its screen, which
// cannot be had here. It plays the source's side against the app's sink (cast/RtspSession and its
// neighbours): it waits for the sink on an RTSP port, runs M1 to M7, then sends RTP (payload type 33)
// carrying an MPEG transport stream with H.264 video (grey frames: an intra keyframe, then skipped P
// frames) and LPCM audio (a 440 Hz tone) to the sink's RTP port. Each wfd_idr_request is answered
// and counted, and the next frame is a keyframe. After the given number of frames it triggers TEARDOWN.
package wfd.source

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.math.PI
import kotlin.math.sin

/**
 * One source session: [run] blocks until the sink has gone. [dropSequence] names RTP sequence
 * numbers that are never sent, as a network would lose them.
 */
class WfdSource(
    port: Int = 7236,
    private val frames: Int = 60,
    private val dropSequence: Set<Int> = emptySet(),
) {
    private val server = ServerSocket(port)

    /** wfd_video_formats as the sink answered it in M3. */
    @Volatile var sinkVideoFormats: String? = null; private set
    @Volatile var idrRequests = 0; private set
    @Volatile var framesSent = 0; private set

    private lateinit var socket: Socket
    private lateinit var input: BufferedInputStream
    private var cseq = 1
    private val pending = HashMap<Int, String>()
    private var presentation = "rtsp://localhost/wfd1.0/streamid=0"
    private var rtpPort = 0
    private var setupTriggered = false
    private var width = 640
    private var height = 480
    @Volatile private var keyframeWanted = true
    @Volatile private var streaming: Thread? = null

    fun run() {
        socket = server.accept()
        server.close()
        input = BufferedInputStream(socket.getInputStream())
        presentation = "rtsp://${socket.localAddress.hostAddress}/wfd1.0/streamid=0"
        request("OPTIONS", "*", "Require: org.wfa.wfd1.0\r\n") // M1
        try {
            while (true) {
                val (first, headers, body) = read() ?: break
                if (first.startsWith("RTSP/")) answered(synchronized(pending) { pending.remove(headers["cseq"]?.toInt()) }, first, body)
                else asked(first.substringBefore(' '), headers["cseq"] ?: "0", headers, body)
            }
        } catch (_: Exception) {
            // The sink closed the connection.
        }
        streaming?.interrupt()
        streaming?.join()
        runCatching { socket.close() }
    }

    private fun asked(method: String, seq: String, headers: Map<String, String>, body: String) {
        when (method) {
            "OPTIONS" -> { // M2, then M3
                respond(seq, "Public: org.wfa.wfd1.0, SETUP, TEARDOWN, PLAY, PAUSE, GET_PARAMETER, SET_PARAMETER\r\n")
                request("GET_PARAMETER", presentation, body = "wfd_video_formats\r\nwfd_audio_codecs\r\nwfd_client_rtp_ports\r\n")
            }
            "SETUP" -> { // M6
                rtpPort = Regex("client_port=(\\d+)").find(headers["transport"] ?: "")!!.groupValues[1].toInt()
                respond(seq, "Session: 6B8B4567;timeout=30\r\nTransport: RTP/AVP/UDP;unicast;client_port=$rtpPort;server_port=19000\r\n")
            }
            "PLAY" -> { // M7
                respond(seq)
                streaming = Thread({ stream() }, "wfd-source").apply { start() }
            }
            "SET_PARAMETER" -> {
                respond(seq)
                if (body.contains("wfd_idr_request")) { idrRequests++; keyframeWanted = true }
            }
            "TEARDOWN" -> { respond(seq); socket.close() }
            else -> respond(seq, status = "501 Not Implemented")
        }
    }

    private fun answered(method: String?, status: String, body: String) {
        check(status.contains(" 200 ")) { "the sink answered $method with $status" }
        when (method) {
            "GET_PARAMETER" -> { // M3 answered: choose from what the sink offers, then M4 and M5
                val params = body.lines().filter { ':' in it }.associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
                val video = params.getValue("wfd_video_formats").also { sinkVideoFormats = it }
                check("LPCM 00000002" in params.getValue("wfd_audio_codecs")) { "the sink takes no 48 kHz LPCM" }
                // The cheapest CEA mode offered; 640 x 480 (bit 0) is one that every sink must take.
                val cea = video.split(" ")[4].toLong(16)
                val bit = CEA_SIZES.indices.firstOrNull { cea and (1L shl it) != 0L && CEA_SIZES[it] != null } ?: 0
                CEA_SIZES[bit]!!.let { width = it.first; height = it.second }
                val ports = params.getValue("wfd_client_rtp_ports")
                request("SET_PARAMETER", presentation, body =
                    "wfd_video_formats: 00 00 01 01 %08x 00000000 00000000 00 0000 0000 00 none none\r\n".format(1L shl bit) +
                        "wfd_audio_codecs: LPCM 00000002 00\r\n" +
                        "wfd_presentation_URL: $presentation none\r\n" +
                        "wfd_client_rtp_ports: $ports\r\n")
            }
            "SET_PARAMETER" -> if (!setupTriggered) {
                setupTriggered = true
                request("SET_PARAMETER", presentation, body = "wfd_trigger_method: SETUP\r\n") // M5
            }
        }
    }

    // ── Media ──

    private fun stream() {
        val udp = DatagramSocket()
        val to = InetSocketAddress(socket.inetAddress, rtpPort)
        val ts = TsWriter()
        var seq = 0
        var frameNum = 0
        var idr = 0
        var sample = 0L
        fun send(timestamp: Long) {
            while (ts.ready()) {
                val payload = ts.take()
                val rtp = ByteArray(12 + payload.size)
                rtp[0] = 0x80.toByte(); rtp[1] = 33
                rtp[2] = (seq shr 8).toByte(); rtp[3] = seq.toByte()
                for (i in 0..3) rtp[4 + i] = (timestamp shr (24 - 8 * i)).toByte()
                rtp[8] = 0x57; rtp[9] = 0x46; rtp[10] = 0x44; rtp[11] = 0x31
                payload.copyInto(rtp, 12)
                if (seq !in dropSequence) udp.send(DatagramPacket(rtp, rtp.size, to))
                seq = (seq + 1) and 0xFFFF
            }
        }
        try {
            for (n in 0 until frames) {
                val pts = n * 3000L // 90 kHz clock at 30 frames a second
                if (n % 15 == 0) ts.tables()
                val unit = if (keyframeWanted) {
                    keyframeWanted = false; frameNum = 0
                    H264.sps(width, height) + H264.pps() + H264.idr(width, height, idr++)
                } else H264.skipped(width, height, ++frameNum and 15)
                ts.pes(TsWriter.VIDEO_PID, 0xE0, pts, unit)
                // 1600 stereo samples a frame at 48 kHz, big-endian, behind the 4-byte LPCM header.
                val pcm = ByteArray(4 + 1600 * 4)
                pcm[0] = 0xA0.toByte(); pcm[1] = 6; pcm[3] = 0x49
                for (i in 0 until 1600) {
                    val v = (sin(2 * PI * 440 * sample++ / 48_000) * 8000).toInt()
                    for (c in 0..1) { pcm[4 + i * 4 + c * 2] = (v shr 8).toByte(); pcm[5 + i * 4 + c * 2] = v.toByte() }
                }
                ts.pes(TsWriter.AUDIO_PID, 0xBD, pts, pcm)
                ts.flush()
                send(pts)
                framesSent = n + 1
                Thread.sleep(33)
            }
            request("SET_PARAMETER", presentation, body = "wfd_trigger_method: TEARDOWN\r\n")
        } catch (_: InterruptedException) {
        } finally {
            udp.close()
        }
    }

    // ── RTSP wire ──

    private fun request(method: String, target: String, headers: String = "", body: String = "") {
        val seq = synchronized(pending) { cseq++.also { pending[it] = method } }
        write("$method $target RTSP/1.0\r\nCSeq: $seq\r\n$headers", body)
    }

    private fun respond(seq: String, headers: String = "", status: String = "200 OK") =
        write("RTSP/1.0 $status\r\nCSeq: $seq\r\n$headers", "")

    private fun write(head: String, body: String) = synchronized(this) {
        val length = if (body.isEmpty()) "" else "Content-Type: text/parameters\r\nContent-Length: ${body.length}\r\n"
        socket.getOutputStream().apply { write("$head$length\r\n$body".toByteArray(Charsets.ISO_8859_1)); flush() }
    }

    private fun read(): Triple<String, Map<String, String>, String>? {
        var first = line() ?: return null
        while (first.isEmpty()) first = line() ?: return null
        val headers = HashMap<String, String>()
        while (true) {
            val l = line() ?: return null
            if (l.isEmpty()) break
            headers[l.substringBefore(':').trim().lowercase()] = l.substringAfter(':').trim()
        }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0)
        var got = 0
        while (got < body.size) got += input.read(body, got, body.size - got).also { if (it < 0) return null }
        return Triple(first, headers, String(body, Charsets.ISO_8859_1))
    }

    private fun line(): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) return sb.toString().removeSuffix("\r")
            sb.append(c.toChar())
        }
    }

    private companion object {
        /** The CEA modes by bit; interlaced ones are not sent. */
        val CEA_SIZES = listOf(640 to 480, 720 to 480, null, 720 to 576, null, 1280 to 720, 1280 to 720, 1920 to 1080, 1920 to 1080)
    }
}

/** MPEG transport stream: PAT, PMT (H.264 and LPCM) and PES, 7 packets to a datagram. */
private class TsWriter {
    companion object {
        const val PMT_PID = 0x100
        const val VIDEO_PID = 0x1011
        const val AUDIO_PID = 0x1100
    }

    private val packets = ArrayDeque<ByteArray>()
    private val counters = HashMap<Int, Int>()

    fun ready() = packets.size >= 7 || (packets.isNotEmpty() && flushing)
    private var flushing = false

    fun take(): ByteArray {
        val out = ByteArrayOutputStream()
        repeat(minOf(7, packets.size)) { out.write(packets.removeFirst()) }
        if (packets.isEmpty()) flushing = false
        return out.toByteArray()
    }

    fun flush() { flushing = true }

    fun tables() {
        section(0, byteArrayOf(0x00, 0, 0, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0x00, 0x01, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte()))
        section(PMT_PID, byteArrayOf(0x02, 0, 0, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00,
            (0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0x00,
            0x1B, (0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0x00,
            0x83.toByte(), (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0x00))
    }

    /** [body] is the table id, two bytes for the length and the rest of the section without its CRC. */
    private fun section(pid: Int, body: ByteArray) {
        val length = body.size - 3 + 4
        body[1] = (0xB0 or (length shr 8)).toByte(); body[2] = length.toByte()
        val crc = crc32(body)
        val s = byteArrayOf(0) + body + ByteArray(4) { (crc shr (24 - 8 * it)).toByte() }
        packetize(pid, s, true)
    }

    fun pes(pid: Int, streamId: Int, pts: Long, data: ByteArray) {
        val header = ByteArrayOutputStream()
        header.write(byteArrayOf(0, 0, 1, streamId.toByte()))
        val length = if (data.size + 8 > 0xFFFF) 0 else data.size + 8
        header.write(byteArrayOf((length shr 8).toByte(), length.toByte(), 0x80.toByte(), 0x80.toByte(), 5))
        header.write(byteArrayOf(
            (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(),
            ((pts shr 14).toInt() or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte()))
        header.write(data)
        packetize(pid, header.toByteArray(), false)
    }

    private fun packetize(pid: Int, data: ByteArray, table: Boolean) {
        var p = 0
        while (p < data.size) {
            val packet = ByteArray(188) { 0xFF.toByte() }
            val cc = counters.getOrDefault(pid, 0).also { counters[pid] = (it + 1) and 15 }
            packet[0] = 0x47
            packet[1] = ((if (p == 0) 0x40 else 0) or (pid shr 8)).toByte(); packet[2] = pid.toByte()
            val room = 184
            val n = minOf(room, data.size - p)
            if (n < room && !table) { // the last piece of a PES: an adaptation field stuffs the rest
                packet[3] = (0x30 or cc).toByte()
                val stuffing = room - n
                packet[4] = (stuffing - 1).toByte()
                if (stuffing > 1) packet[5] = 0x00
                data.copyInto(packet, 4 + stuffing, p, p + n)
            } else {
                packet[3] = (0x10 or cc).toByte()
                data.copyInto(packet, 4, p, p + n)
            }
            packets.addLast(packet)
            p += n
        }
    }

    private fun crc32(data: ByteArray): Int {
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }
}

/**
 * H.264 Constrained Baseline for a mid-grey picture: the keyframe has every macroblock
 * Intra 16x16 with DC prediction and no residual; a P frame skips every macroblock.
 */
private object H264 {
    private class Bits {
        val out = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0
        fun u(count: Int, v: Int) { for (i in count - 1 downTo 0) bit((v shr i) and 1) }
        fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(len - 1, 0); u(len, x) }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        fun bit(b: Int) { cur = (cur shl 1) or b; if (++n == 8) { out.write(cur); cur = 0; n = 0 } }
        fun nal(header: Int): ByteArray {
            bit(1); while (n != 0) bit(0) // trailing bits
            val escaped = ByteArrayOutputStream().apply { write(byteArrayOf(0, 0, 0, 1, header.toByte())) }
            var zeros = 0
            for (b in out.toByteArray()) {
                if (zeros == 2 && (b.toInt() and 0xFF) <= 3) { escaped.write(3); zeros = 0 }
                escaped.write(b.toInt())
                zeros = if (b.toInt() == 0) zeros + 1 else 0
            }
            return escaped.toByteArray()
        }
    }

    private fun mbs(width: Int, height: Int) = (width / 16) * ((height + 15) / 16)

    fun sps(width: Int, height: Int) = Bits().run {
        u(8, 66); u(8, 0xC0); u(8, 40) // profile Baseline, constrained, level 4
        ue(0); ue(0); ue(2); ue(1); u(1, 0) // sps id, log2 max frame num - 4, poc type 2, 1 reference, no gaps
        ue(width / 16 - 1); ue((height + 15) / 16 - 1)
        u(1, 1); u(1, 1) // frames only, direct 8x8 inference
        val crop = ((height + 15) / 16 * 16 - height) / 2
        if (crop > 0) { u(1, 1); ue(0); ue(0); ue(0); ue(crop) } else u(1, 0)
        u(1, 0) // no VUI
        nal(0x67)
    }

    fun pps() = Bits().run {
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0)
        se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0)
        nal(0x68)
    }

    fun idr(width: Int, height: Int, id: Int) = Bits().run {
        ue(0); ue(7); ue(0); u(4, 0); ue(id) // first macroblock, I slice, pps, frame num, idr id
        u(1, 0); u(1, 0); se(0); ue(1) // reference marking, qp delta, no deblocking
        repeat(mbs(width, height)) { ue(3); ue(0); se(0); u(1, 1) } // I16x16 DC, chroma DC, qp, empty DC block
        nal(0x65)
    }

    fun skipped(width: Int, height: Int, frameNum: Int) = Bits().run {
        ue(0); ue(5); ue(0); u(4, frameNum) // first macroblock, P slice, pps, frame num
        u(1, 0); u(1, 0); u(1, 0); se(0); ue(1) // no overrides, no list change, sliding window, qp, no deblocking
        ue(mbs(width, height)) // every macroblock skipped
        nal(0x41)
    }
}

/** Serves one sink on the given RTSP port (7236 by default), sending the given number of frames. */
fun main(args: Array<String>) {
    val source = WfdSource(args.getOrNull(0)?.toInt() ?: 7236, args.getOrNull(1)?.toInt() ?: 300)
    println("waiting for a sink")
    source.run()
    println("sink gone after ${source.framesSent} frames, ${source.idrRequests} keyframe requests; it offered ${source.sinkVideoFormats}")
}
