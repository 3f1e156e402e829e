// Stand-in for com.github.axet:lamejni (a JNI wrapper around the native LAME encoder), which no
// reachable registry serves. It keeps the three members Mp3Recorder calls and hands the encoding on
// to de.sciss:jump3r, a pure-Java port of LAME.
package com.github.axet.lamejni

import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.LameGlobalFlags
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import de.sciss.jump3r.mp3.Lame as Jump3r

class Lame {
    private val lame = Jump3r()
    private lateinit var flags: LameGlobalFlags
    private var channels = 1

    /** Starts an encoder for 16-bit PCM: [bitRate] in kbit/s, [quality] 0 (best) to 9. */
    fun open(channels: Int, sampleRate: Int, bitRate: Int, quality: Int) {
        // jump3r's modules are wired by hand, as its own encoder front end does.
        val ga = GainAnalysis(); val bs = BitStream(); val presets = Presets(); val qupvt = QuantizePVT()
        val qu = Quantize(); val vbr = VBRTag(); val ver = Version(); val id3 = ID3Tag(); val rv = Reservoir()
        val tak = Takehiro(); val mpg = MPGLib(); val intf = Interface(); val common = Common()
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg)
        bs.setModules(ga, mpg, ver, vbr)
        id3.setModules(bs, ver)
        presets.setModules(lame)
        qu.setModules(bs, rv, qupvt, tak)
        qupvt.setModules(tak, rv, lame.enc.psy)
        rv.setModules(bs)
        tak.setModules(qupvt)
        vbr.setModules(lame, bs, ver)
        mpg.setModules(intf, common)
        intf.setModules(vbr, common)
        this.channels = channels
        flags = lame.lame_init().apply {
            num_channels = channels
            in_samplerate = sampleRate
            brate = bitRate
            this.quality = quality
            bWriteVbrTag = false
            write_id3tag_automatic = false
        }
        id3.id3tag_init(flags)
        check(lame.lame_init_params(flags) >= 0) { "encoder parameters refused" }
    }

    /** Encodes [length] interleaved samples from [offset]; returns the MP3 bytes ready so far. */
    fun encode(buf: ShortArray, offset: Int, length: Int): ByteArray {
        val frames = length / channels
        val left = IntArray(frames) { buf[offset + it * channels].toInt() shl 16 }
        val right = if (channels == 1) left else IntArray(frames) { buf[offset + it * 2 + 1].toInt() shl 16 }
        val out = ByteArray(frames * 5 / 4 + 7200)
        val n = lame.lame_encode_buffer_int(flags, left, right, frames, out, 0, out.size)
        return if (n > 0) out.copyOf(n) else ByteArray(0)
    }

    /** Flushes the last frames and ends the encoder. */
    fun close(): ByteArray {
        val out = ByteArray(7200)
        val n = lame.lame_encode_flush(flags, out, 0, out.size)
        lame.lame_close(flags)
        return if (n > 0) out.copyOf(n) else ByteArray(0)
    }
}
