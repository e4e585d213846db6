package com.solranor.bio_x.MainScreen

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solranor.bio_x.*
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Shared by the Timer, QR start, tests list and detail tests. */
internal object QrTimerFixtures {
    /** A PNG file holding text as a QR code, as the camera would see it. */
    fun qrPicture(text: String): String {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) image.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        return file.path
    }

    fun makeTest(scanned: String, status: Status, end: Long, number: Int = 1) = extractQRInfo(scanned).let {
        Test(status = status, number = number, qrInfo = it, productsEntry = it?.let { q -> ProductsManager.shared.productsEntry(q.item) },
            scannedValue = scanned, isUniversal = false, endOfMigrationMilliStamp = end,
            latitude = null, longitude = null, location = null)
    }
}
