/*
 * Checks that RtpReceiver puts RTP datagrams back in sequence order across the 16-bit wrap, passes
 * each sequence number on once, and skips CSRC lists and header extensions to reach the TS
 * payload. receive runs one receiver on a free loopback port. rtp builds each datagram with a
 * chosen sequence number and optional header extras.
 */
package net.ixlavex.mytools.cast

import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class RtpReceiverTest {
    private val got = mutableListOf<Int>()
    private var losses = 0

    /** Sends the datagrams to a fresh receiver; each carries one TS packet whose second byte is its sequence. */
    private fun receive(vararg datagrams: ByteArray) {
        // Opening and then closing a socket finds a free port for the receiver.
        val port = DatagramSocket().use { it.localPort }
        val receiver = RtpReceiver(port, { b, o, _ -> synchronized(got) { got += b[o + 1].toInt() and 0xFF } }, { losses++ }, {})
        receiver.start()
        Thread.sleep(1000) // the receiver opens its socket on its own thread
        DatagramSocket().use { s -> datagrams.forEach { s.send(DatagramPacket(it, it.size, InetAddress.getLoopbackAddress(), port)) } }
        // Gives the datagrams time to arrive before the receiver stops.
        Thread.sleep(500)
        receiver.stop()
    }

    /**
     * Byte 0 carries RTP version 2, the CSRC count and the extension flag. rtp(0, csrc = 2) gives
     * a 20-byte header; extensionWords = 3 adds 16 bytes, with the word count in the fourth of
     * them.
     */
    private fun rtp(seq: Int, type: Int = 33, csrc: Int = 0, extensionWords: Int = -1): ByteArray {
        val ext = if (extensionWords < 0) ByteArray(0) else ByteArray(4 + extensionWords * 4).also { it[3] = extensionWords.toByte() }
        val header = ByteArray(12 + csrc * 4).also {
            it[0] = (0x80 or csrc or (if (extensionWords >= 0) 0x10 else 0)).toByte(); it[1] = type.toByte()
            it[2] = (seq shr 8).toByte(); it[3] = seq.toByte()
        }
        return header + ext + ByteArray(188).also { it[0] = 0x47; it[1] = seq.toByte() }
    }

    @Test
    fun reordersAcrossTheSequenceWrapAndSkipsHeaderExtras() {
        receive(rtp(65534), rtp(0, csrc = 2), rtp(65535, extensionWords = 3), rtp(1, type = 96), rtp(1), rtp(65535))
        // Sent as 65534, 0, 65535, the payloads come out in sequence order across the wrap. Of the
        // two datagrams numbered 1 and the two numbered 65535, only one of each reaches the
        // callback.
        assertEquals(listOf(0xFE, 0xFF, 0x00, 0x01), got)
        assertEquals(0, losses)
    }
}
