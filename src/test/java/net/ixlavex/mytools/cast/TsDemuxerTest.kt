/*
 * Checks TsDemuxer against hand-built MPEG transport stream packets. It tests that a video unit
 * spread over several packets is handed on once the next unit starts, that reset drops a
 * half-built unit, and which audio stream is chosen from the PMT. Each test feeds tables first so
 * its stream PIDs are declared, and pes wraps data in a PES header with a PTS. Whatever the
 * demuxer delivers is collected into video and audio through its callbacks.
 */
package net.ixlavex.mytools.cast

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TsDemuxerTest {
    private val video = mutableListOf<Pair<ByteArray, Long>>()
    private val audio = mutableListOf<Pair<ByteArray, AudioKind>>()
    private val demuxer = TsDemuxer({ u, pts -> video += u to pts }, { f, _, k -> audio += f to k }, {})

    /** One 188-byte packet; a short payload is padded with an adaptation field. */
    private fun packet(pid: Int, start: Boolean, payload: ByteArray): ByteArray {
        val p = ByteArray(188) { 0xFF.toByte() }
        p[0] = 0x47; p[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte(); p[2] = pid.toByte()
        val stuffing = 184 - payload.size
        // Byte 3 marks payload only, or an adaptation field followed by payload, and the
        // adaptation length does not count its own byte. A 17-byte PAT leaves 167 bytes to fill,
        // so byte 4 is 166; byte 5 clears the adaptation flags whenever the field is longer than
        // its length byte.
        if (stuffing == 0) p[3] = 0x10 else { p[3] = 0x30; p[4] = (stuffing - 1).toByte(); if (stuffing > 1) p[5] = 0 }
        payload.copyInto(p, 4 + stuffing)
        return p
    }

    private fun feed(vararg packets: ByteArray) = packets.forEach { demuxer.feed(it, 0, it.size) }

    /** PAT naming PMT 0x100, and a PMT with the given (stream type, PID) entries; CRCs are not read. */
    private fun tables(vararg streams: Pair<Int, Int>) {
        val pat = byteArrayOf(0, 0, 0xB0.toByte(), 13, 0, 1, 0xC1.toByte(), 0, 0, 0, 1, 0xE1.toByte(), 0, 0, 0, 0, 0)
        val entries = streams.flatMap { (type, pid) -> listOf(type, 0xE0 or (pid shr 8), pid and 0xFF, 0xF0, 0) }
        // The section length covers 9 fixed bytes, 5 per stream and 4 of CRC, so one stream gives
        // 18.
        val length = 9 + entries.size + 4
        val pmt = listOf(0, 2, 0xB0, length, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0) + entries + listOf(0, 0, 0, 0)
        feed(packet(0, true, pat), packet(0x100, true, ByteArray(pmt.size) { pmt[it].toByte() }))
    }

    /**
     * Spreads the 33-bit PTS over five bytes with marker bits set, as MPEG-2 PES headers carry it;
     * the 5 before them is the header data length.
     */
    private fun pes(streamId: Int, pts: Long, data: ByteArray) = byteArrayOf(
        0, 0, 1, streamId.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5,
        (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(),
        ((pts shr 14).toInt() or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte(),
    ) + data

    @Test
    fun aUnitSpansPacketsAndIsHandedOnWhenTheNextStarts() {
        tables(0x1B to 0x101)
        val body = ByteArray(300) { it.toByte() }
        val first = pes(0xE0, 900_000, body)
        // first is 14 header bytes plus 300 = 314, so the continuation packet carries the last
        // 130.
        feed(packet(0x101, true, first.copyOf(184)), packet(0x101, false, first.copyOfRange(184, first.size)))
        // A unit is not handed on until the start of the next one shows it is complete.
        assertEquals(0, video.size)
        feed(packet(0x101, true, pes(0xE0, 903_000, byteArrayOf(1))))
        assertArrayEquals(body, video.single().first)
        // 900000 ticks of the 90 kHz clock are 10 s, in µs.
        assertEquals(10_000_000L, video.single().second)
    }

    @Test
    fun resetDropsAPartlyAssembledUnit() {
        tables(0x1B to 0x101)
        feed(packet(0x101, true, pes(0xE0, 0, byteArrayOf(1, 2, 3))))
        demuxer.reset()
        // The rest of the dropped unit goes too.
        feed(packet(0x101, false, byteArrayOf(5, 6)), packet(0x101, true, pes(0xE0, 3000, byteArrayOf(4))))
        // Neither the dropped unit nor its continuation is delivered, and the unit started after
        // reset is itself still waiting for a successor.
        assertEquals(0, video.size)
    }

    @Test
    fun prefersAdtsOverLpcmAndStripsTheHeaderOnlyFromLpcm() {
        tables(0x1B to 0x101, 0x83 to 0x102, 0x0F to 0x103)
        // On each PID the second unit start is what hands on the first, so every stream gets a
        // second packet.
        feed(packet(0x102, true, pes(0xBD, 0, byteArrayOf(9, 9, 9, 9, 1, 2))), packet(0x102, true, pes(0xBD, 0, byteArrayOf(0))))
        feed(packet(0x103, true, pes(0xC0, 0, byteArrayOf(0xFF.toByte(), 0xF1.toByte()))), packet(0x103, true, pes(0xC0, 0, byteArrayOf(0))))
        // single() also shows that the frames on PID 0x102 were not delivered at all while the AAC
        // stream was declared.
        assertEquals(AudioKind.AAC_ADTS, audio.single().second)
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xF1.toByte()), audio.single().first)

        // A newer PMT without AAC switches to LPCM, whose 4-byte header is dropped.
        tables(0x1B to 0x101, 0x11 to 0x104, 0x83 to 0x102)
        feed(packet(0x102, true, pes(0xBD, 0, byteArrayOf(9, 9, 9, 9, 1, 2))), packet(0x102, true, pes(0xBD, 0, byteArrayOf(0))))
        assertEquals(AudioKind.LPCM, audio.last().second)
        assertArrayEquals(byteArrayOf(1, 2), audio.last().first)
    }
}
