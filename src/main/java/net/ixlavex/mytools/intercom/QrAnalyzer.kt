/*
 * Feeds each camera frame's luminance plane to a ZXing reader limited to QR codes and passes
 * decoded text to onFound, which can fire again for the same code on later frames.
 */
package net.ixlavex.mytools.intercom

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** Decodes QR codes from camera frames and reports each decoded text. */
class QrAnalyzer(private val onFound: (String) -> Unit) : ImageAnalysis.Analyzer {

    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)
            )
        )
    }

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
            // Passing rowStride as the data width skips row padding while cropping to the visible
            // width.
            val source = PlanarYUVLuminanceSource(
                data, plane.rowStride, image.height,
                0, 0, image.width, image.height, false
            )
            val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            onFound(result.text)
        } catch (_: Exception) {
            // no QR in this frame
        } finally {
            // Resetting clears decoder state between frames, and closing lets the camera deliver
            // the next frame.
            reader.reset()
            image.close()
        }
    }
}
