package com.solranor.bio_x

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.nio.ByteBuffer

private fun ByteBuffer.toByteArray(): ByteArray {
    // Rewinding makes the copy start at zero and run to the limit, ignoring any earlier reads.
    rewind()    // Rewind the buffer to zero
    val data = ByteArray(remaining())
    get(data)   // Copy the buffer into a byte array
    return data // Return the byte array
}

/**
 * Looks for a QR code in each camera frame's luminance (Y plane) and calls back with each one it
 * decodes.
 */
class QrCodeAnalyzer(private val callback: (Result) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = QRCodeReader()

    override fun analyze(image: ImageProxy) {
        val plane = image.planes[0]
        val data = plane.buffer.toByteArray()
        val source = PlanarYUVLuminanceSource(
            data, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
        try {
            callback(reader.decode(BinaryBitmap(HybridBinarizer(source))))
        } catch (e: NotFoundException) {
            // no QR code in this frame
        } catch (e: Exception) {
            DWWarning("QR code not decoded: $e")
        } finally {
            reader.reset()
            image.close()
        }
    }
}
