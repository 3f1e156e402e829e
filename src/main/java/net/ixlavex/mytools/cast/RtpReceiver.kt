package net.ixlavex.mytools.cast

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException

/**
 * Receives an MPEG-2 transport stream carried inside RTP (RTP payload type 33) on a UDP port,
 * strips the RTP header, reorders packets within a short window (UDP can deliver out of order),
 * skips persistent gaps, and hands TS-aligned chunks to [onTs].
 *
 * Lifecycle: [start] spawns the receive loop on a daemon thread; [stop] closes the socket and ends
 * the loop. Double-start is ignored.
 */
class RtpReceiver(
    private val port: Int,
    private val onTs: (ByteArray, Int, Int) -> Unit,
    private val onLoss: () -> Unit,
    private val log: (String) -> Unit,
) {
    @Volatile private var running = false
    private var thread: Thread? = null
    private var socket: DatagramSocket? = null

    // Reorder window keyed by 16-bit RTP sequence number.
    private val pending = HashMap<Int, ByteArray>()
    private var expected = -1

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "wfd-rtp").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        runCatching { socket?.close() }   // unblocks receive()
        socket = null
        thread = null
        synchronized(pending) { pending.clear(); expected = -1 }
    }

    private fun loop() {
        val sock = try {
            DatagramSocket(port).also {
                it.receiveBufferSize = RECEIVE_BUFFER
                it.soTimeout = 1000 // wake periodically to notice stop()
            }
        } catch (e: Exception) {
            log("could not open UDP $port: $e")
            running = false
            return
        }
        socket = sock
        log("listening for RTP on $port")

        val buf = ByteArray(MAX_PACKET)
        val packet = DatagramPacket(buf, buf.size)
        while (running) {
            try {
                sock.receive(packet)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: Exception) {
                // A close from stop() also ends receive(), and that case is not logged.
                if (running) log("RTP receive failed: $e")
                break
            }
            synchronized(pending) { handle(buf, packet.length) }
        }
        runCatching { sock.close() }
        log("stopped listening for RTP")
    }

    private fun handle(data: ByteArray, len: Int) {
        if (len < RTP_HEADER) return
        val version = (data[0].toInt() shr 6) and 0x3
        if (version != 2) return
        val cc = data[0].toInt() and 0xF
        // The payload follows the 12-byte fixed header plus 4 bytes per CSRC; with cc = 2 it
        // starts at 20.
        var payloadOffset = RTP_HEADER + cc * 4
        if ((data[0].toInt() and 0x10) != 0) { // extension bit
            if (len < payloadOffset + 4) return
            // The extension length counts 32-bit words after its own 4-byte header; extWords = 3
            // advances the offset by 16.
            val extWords = ((data[payloadOffset + 2].toInt() and 0xFF) shl 8) or
                (data[payloadOffset + 3].toInt() and 0xFF)
            payloadOffset += 4 + extWords * 4
        }
        // This drops datagrams whose header, including an oversized extension length, leaves no
        // payload.
        if (payloadOffset >= len) return
        val payloadType = data[1].toInt() and 0x7F
        if (payloadType != MP2T_PAYLOAD_TYPE) return // ignore non-TS payload types

        val seq = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        // The payload is copied because buf is overwritten by the next receive().
        val payload = data.copyOfRange(payloadOffset, len)

        // The first accepted packet sets the baseline sequence.
        if (expected < 0) expected = seq
        when {
            seq == expected -> {
                emit(payload)
                expected = next(expected)
                drain()
            }
            ahead(seq, expected) -> {
                pending[seq] = payload
                // Once 32 packets wait behind a gap, the missing ones are given up on.
                if (pending.size >= WINDOW) skipGap()
            }
            // else: stale/duplicate — drop
        }
    }

    /** Flush any contiguous packets now sitting at the head of the window. */
    private fun drain() {
        while (true) {
            val p = pending.remove(expected) ?: return
            emit(p)
            expected = next(expected)
        }
    }

    /** Too many missing packets: jump to the lowest buffered sequence and keep going. */
    private fun skipGap() {
        // The lowest key is chosen by forward distance from expected, not numeric value, so 65535
        // comes before 0.
        val lowest = pending.keys.minByOrNull { distance(expected, it) } ?: return
        log("lost ${distance(expected, lowest)} RTP packet(s), skipping ahead")
        expected = lowest
        onLoss()
        drain()
    }

    private fun emit(payload: ByteArray) {
        // Forward only whole TS packets.
        val whole = payload.size - (payload.size % TS_PACKET)
        if (whole <= 0) return
        onTs(payload, 0, whole)
    }

    // 16-bit wrapping sequence arithmetic.
    private fun ahead(seq: Int, base: Int) = ((seq - base) and 0xFFFF).let { it in 1..0x7FFF }
    private fun distance(base: Int, seq: Int) = (seq - base) and 0xFFFF
    private fun next(seq: Int) = (seq + 1) and 0xFFFF

    private companion object {
        const val RTP_HEADER = 12
        const val TS_PACKET = 188
        const val WINDOW = 32
        const val MAX_PACKET = 2048
        const val RECEIVE_BUFFER = 1 shl 20
        const val MP2T_PAYLOAD_TYPE = 33
    }
}
