/*
 * Converts pairing details to and from a mytools URI and renders text as a QR bitmap. encode
 * writes authority sync only for kind "sync", otherwise pair, and parse maps pair back to kind
 * "intercom", so a round trip turns any other kind into "intercom".
 */
package net.ixlavex.mytools.intercom

import android.graphics.Bitmap
import android.net.Uri

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Pairing QR = `mytools://pair?g=<password>&h=<host>&p=<port>&n=<name>`;
 * sync invitations use the `sync` authority instead of `pair`.
 */
object Qr {

    fun encode(info: PairingInfo): String {
        val authority = if (info.kind == "sync") "sync" else "pair"
        return Uri.Builder()
            .scheme("mytools")
            .authority(authority)
            .appendQueryParameter("g", info.password)
            .appendQueryParameter("h", info.host)
            .appendQueryParameter("p", info.port.toString())
            .appendQueryParameter("n", info.name)
            .build()
            .toString()
    }

    fun parse(text: String): PairingInfo? {
        val uri = try {
            Uri.parse(text)
        } catch (_: Exception) {
            return null
        }
        // Accept pair QRs and sync invitations
        if (uri.scheme != "mytools" || (uri.authority != "pair" && uri.authority != "sync")) return null
        val kind = if (uri.authority == "sync") "sync" else "intercom"
        // A missing or blank password or host rejects the whole code, while an absent name becomes
        // empty.
        val g = uri.getQueryParameter("g")?.takeIf(String::isNotBlank) ?: return null
        val h = uri.getQueryParameter("h")?.takeIf(String::isNotBlank) ?: return null
        // A non-numeric port such as p=abc also yields null.
        val p = uri.getQueryParameter("p")?.toIntOrNull() ?: return null
        return PairingInfo(g, h, p, uri.getQueryParameter("n").orEmpty(), kind)
    }

    /** Render the text as a black-on-white QR code bitmap. */
    fun bitmap(text: String, size: Int = 720): Bitmap {
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1)
        )
        val pixels = IntArray(size * size)
        for (i in pixels.indices) {
            // ZXing's BitMatrix is indexed [x, y], so i % size is the column and i / size the row;
            // set modules become opaque black (0xFF000000) and the rest opaque white.
            pixels[i] = if (matrix[i % size, i / size]) -0x1000000 else -0x1
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
