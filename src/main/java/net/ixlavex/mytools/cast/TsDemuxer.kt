package net.ixlavex.mytools.cast

import java.io.ByteArrayOutputStream

/**
 * Pulls the video and audio out of an MPEG transport stream.
 *
 * This is not a spec parser of the broadcaster kind. It assumes one program,
 * PAT before PMT and one H.264 stream. Packets that do not start with the
 * sync byte are skipped rather than decoded. Only the first program in the
 * PAT is used.
 *
 * Of the audio streams the PMT announces, the one ranked highest by
 * [preference] wins: AAC ADTS first, then LPCM, AAC LATM last. Where the
 * announcement changes, the audio stream is switched.
 */
class TsDemuxer(
    private val onVideo: (unit: ByteArray, ptsUs: Long) -> Unit,
    private val onAudio: (frame: ByteArray, ptsUs: Long, kind: AudioKind) -> Unit,
    private val log: (String) -> Unit,
) {
    companion object {
        private const val SYNC: Byte = 0x47
        private const val TS_PACKET = 188

        private const val STREAM_H264 = 0x1B
        private const val STREAM_AAC_ADTS = 0x0F
        private const val STREAM_AAC_LATM = 0x11
        private const val STREAM_LPCM = 0x83

        /** header bytes in front of the PCM samples of each LPCM unit */
        private const val LPCM_HEADER = 4
    }

    private var pmtPid = -1
    private var videoPid = -1
    private var audioPid = -1
    private var audioKind = AudioKind.AAC_ADTS

    private val streams = HashMap<Int, Assembly>()

    /** Consumes one packet per [TS_PACKET] bytes; trailing bytes short of a packet are ignored. */
    fun feed(data: ByteArray, offset: Int, length: Int) {
        // Stepping by whole packets keeps every later packet aligned even when one is skipped for
        // a missing sync byte.
        var p = offset
        val end = offset + length
        while (p + TS_PACKET <= end) {
            // A malformed packet can index past the buffer; runCatching drops just that packet and
            // the loop goes on.
            if (data[p] == SYNC) runCatching { packet(data, p) }
            p += TS_PACKET
        }
    }

    /** Drops partly assembled units; the known PIDs are kept. */
    fun reset() = streams.clear()

    private fun packet(data: ByteArray, base: Int) {
        // The PID is 13 bits: the low 5 bits of byte 1 and all of byte 2.
        val pid = ((data[base + 1].toInt() and 0x1F) shl 8) or (data[base + 2].toInt() and 0xFF)
        val unitStart = data[base + 1].toInt() and 0x40 != 0
        // Adaptation field control: 1 is payload only, 3 is adaptation field then payload, 2 is no
        // payload.
        val control = (data[base + 3].toInt() and 0x30) shr 4
        if (control != 1 && control != 3) return // no payload

        var p = base + 4
        // The first adaptation byte is its own length, so 1 is added to skip that byte too.
        if (control == 3) p += 1 + (data[p].toInt() and 0xFF) // adaptation field
        // An adaptation field that fills the packet leaves no payload.
        if (p >= base + TS_PACKET) return

        val from = p; val len = base + TS_PACKET - p
        when (pid) {
            0 -> if (unitStart) parsePat(data, from, len)
            pmtPid -> if (unitStart) parsePmt(data, from, len)
            // A PID still at -1 never matches, since real PIDs are 0 to 8191, so streams are
            // ignored until the PMT names them.
            videoPid, audioPid -> parsePes(pid, data, from, len, unitStart)
        }
    }

    private fun parsePat(data: ByteArray, start: Int, length: Int) {
        val section = start + 1 + (data[start].toInt() and 0xFF) // skip the pointer
        if (section + 12 > start + length) return
        val sectionEnd = section + 3 + (((data[section + 1].toInt() and 0x0F) shl 8) or (data[section + 2].toInt() and 0xFF))
        // 8 bytes: table id, section length (2), stream id (2), version and section number bytes.
        var p = section + 8 // past the table header and its identifiers
        // The last 4 bytes of a section are its CRC, so entries stop before them.
        while (p + 4 <= sectionEnd - 4 && p + 4 <= start + length) {
            val program = ((data[p].toInt() and 0xFF) shl 8) or (data[p + 1].toInt() and 0xFF)
            val pid = ((data[p + 2].toInt() and 0x1F) shl 8) or (data[p + 3].toInt() and 0xFF)
            // Program 0 points at network information, not a program map.
            if (program != 0) {
                if (pmtPid != pid) log("program map on PID $pid")
                pmtPid = pid
                // only the first program is used
                return
            }
            p += 4
        }
    }

    private fun parsePmt(data: ByteArray, start: Int, length: Int) {
        val s = start + 1 + (data[start].toInt() and 0xFF)
        if (s + 12 > start + length) return
        val sectionEnd = s + 3 + (((data[s + 1].toInt() and 0x0F) shl 8) or (data[s + 2].toInt() and 0xFF))
        val programLength = ((data[s + 10].toInt() and 0x0F) shl 8) or (data[s + 11].toInt() and 0xFF)
        // The PMT header is 12 bytes; program descriptors follow and are skipped.
        var p = s + 12 + programLength

        var audio = -1; var announced = audioKind
        while (p + 5 <= sectionEnd - 4 && p + 5 <= start + length) {
            val streamType = data[p].toInt() and 0xFF
            val pid = ((data[p + 1].toInt() and 0x1F) shl 8) or (data[p + 2].toInt() and 0xFF)
            val esLength = ((data[p + 3].toInt() and 0x0F) shl 8) or (data[p + 4].toInt() and 0xFF)
            when (streamType) {
                STREAM_H264 -> {
                    if (videoPid != pid) { videoPid = pid; log("H.264 on PID $pid") }
                }
                STREAM_LPCM, STREAM_AAC_LATM, STREAM_AAC_ADTS -> {
                    val kind = when (streamType) {
                        STREAM_LPCM -> AudioKind.LPCM
                        STREAM_AAC_LATM -> AudioKind.AAC_LATM
                        else -> AudioKind.AAC_ADTS
                    }
                    // The first audio entry is always taken; a later one replaces it only when
                    // ranked strictly higher, so ties keep the earlier entry.
                    if (audio < 0 || preference(kind) > preference(announced)) {
                        audio = pid; announced = kind
                    }
                }
            }
            // Each entry is 5 bytes plus its descriptors.
            p += 5 + esLength
        }
        // Only a real change is applied and logged, so repeated PMTs stay quiet.
        if (audio >= 0 && (audioPid != audio || audioKind != announced)) {
            audioPid = audio; audioKind = announced
            log("audio: $audioKind on PID $audio (stream type 0x%02x)".format(when (announced) {
                AudioKind.LPCM -> STREAM_LPCM; AudioKind.AAC_LATM -> STREAM_AAC_LATM; AudioKind.AAC_ADTS -> STREAM_AAC_ADTS
            }))
        }
    }

    private fun preference(kind: AudioKind) = when (kind) {
        AudioKind.LPCM -> 2
        AudioKind.AAC_ADTS -> 3
        AudioKind.AAC_LATM -> 1
    }

    /** Payloads come in packet by packet, so a unit is only complete when the next one starts. */
    private class Assembly {
        val bytes = ByteArrayOutputStream(64 * 1024)
        var pts = -1L
        /** False until a unit start with a PES header, so the rest of a dropped unit is dropped too. */
        var started = false
    }

    private fun parsePes(pid: Int, data: ByteArray, start: Int, length: Int, unitStart: Boolean) {
        val assembly = streams.getOrPut(pid) { Assembly() }
        if (unitStart) {
            // A new unit start means the previous unit is complete.
            flush(pid, assembly)
            // A PES header starts with the prefix 00 00 01; anything else is dropped until the
            // next unit start.
            assembly.started = length >= 9 && data[start] == 0.toByte() && data[start + 1] == 0.toByte() && data[start + 2] == 1.toByte()
            if (!assembly.started) return
            val flags = data[start + 7].toInt() and 0xFF
            val headerStart = start + 9
            // Byte 8 is the length of the optional header fields that follow byte 9.
            var p = headerStart + (data[start + 8].toInt() and 0xFF)
            // 0x80 marks a PTS; 14 bytes ensures its 5 bytes at offsets 9 to 13 are inside the
            // payload. A unit without one has none, whatever the unit before had.
            assembly.pts = if (flags and 0x80 != 0 && length >= 14) readPts(data, headerStart) else -1
            if (p < start + length) {
                // Audio kind and PID are read at unit start, so a unit keeps the handling it began
                // with.
                if (pid == audioPid && audioKind == AudioKind.LPCM) p += LPCM_HEADER
                if (p < start + length) assembly.bytes.write(data, p, start + length - p)
            }
        } else if (assembly.started) {
            assembly.bytes.write(data, start, length)
        }
    }

    private fun flush(pid: Int, assembly: Assembly) {
        if (assembly.bytes.size() == 0) return
        val bytes = assembly.bytes.toByteArray()
        assembly.bytes.reset()
        // The PTS counts a 90 kHz clock: 900000 ticks (10 s) becomes 10000000 µs. A unit without
        // one is sent with 0.
        val pts = if (assembly.pts >= 0) assembly.pts * 100 / 9 else 0L
        // A PID dropped by a newer PMT matches neither branch, and its unit is discarded.
        when (pid) {
            videoPid -> onVideo(bytes, pts)
            audioPid -> onAudio(bytes, pts, audioKind)
        }
    }

    /** 33 bits spread over 40: 3 of them, 15, 15 again. Markers and all. */
    private fun readPts(data: ByteArray, at: Int): Long =
        ((data[at].toLong() and 0x0E) shl 29) or
            ((data[at + 1].toLong() and 0xFF) shl 22) or
            ((data[at + 2].toLong() and 0xFE) shl 14) or
            ((data[at + 3].toLong() and 0xFF) shl 7) or
            ((data[at + 4].toLong() and 0xFE) shr 1)
}
