/*
 * Converts a raw greyscale buffer into a PhysicalItem holding a base64 binary PGM crop, and parses
 * such a PGM back into a Bitmap. handleLevelsOfGray finds margins with reduce, measures regions
 * with getPicInfo, then crops and encodes; createBitmapFromImage decodes the result.
 */
package com.solranor.bio_x.Processing

import android.graphics.Bitmap
import android.util.Base64
import com.solranor.bio_x.DWError
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.PicInfo
import com.solranor.bio_x.getPicInfo
import com.solranor.bio_x.inout_Int
import com.solranor.bio_x.inout_String
import com.solranor.bio_x.reduce
import java.io.ByteArrayInputStream
import java.util.Scanner

fun createBitmapFromImage(physicalItemImage: String): Bitmap {
    val imageByte: ByteArray = Base64.decode(physicalItemImage, Base64.DEFAULT)

    // Only the first text line is read; it must be "P5 w h 255" with single-space separators.
    val header = imageByte.inputStream().bufferedReader().let {
        val header = it.readLine()
        it.close()
        return@let header
    }
    val sc = Scanner(header).useDelimiter(" ")

    if (sc.next() != "P5") throw RuntimeException("Unsupported pgm (only P5)")
    val w = sc.nextInt()
    val h = sc.nextInt()
    if (sc.nextInt() != 255) throw RuntimeException("Unsupported pgm (only 255 greys)")

    val data = ByteArrayInputStream(imageByte).use {
        // Skipping header.length + 1 assumes each header character is one byte and the line ends
        // with one newline byte.
        it.skip((header.length + 1).toLong())
        return@use it.readBytes()
    }
    // Exactly one byte per pixel must follow the header, so a 4x3 image needs 12 bytes.
    if (data.size != w * h) throw RuntimeException("Bad pgm (incorect len)")

    val image = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
    for (line in 0 until h) for (col in 0 until w) {
        val c = 0x010101 * data[line * w + col]
        image.setPixel(col, line, c)
    }
    return image
}

fun handleLevelsOfGray(scannedValue: String, nbColumns: Int, nbRows: Int, data: ByteArray) : PhysicalItem? {
    val columnsBefore = inout_Int(1)
    val columnsAfter = inout_Int(1)
    val nbRowsBefore = inout_Int(1)
    val nbRowsAfter = inout_Int(1)
    // reduce fills the four margin counters; any non-zero result means no limits were found, so
    // null is returned.
    val error = reduce(nbColumns, nbRows, data, columnsBefore, columnsAfter, nbRowsBefore, nbRowsAfter)
    DWInfo("error=$error\n")
    DWInfo("nbColumns=$nbColumns")
    DWInfo("columnsBefore=${columnsBefore}")
    DWInfo("columnsAfter=${columnsAfter}")
    DWInfo("nbRows=$nbRows")
    DWInfo("rowsBefore=${nbRowsBefore}")
    DWInfo("rowsAfter=${nbRowsAfter}")

    if (error == 0) {
        val control = PicInfo()
        val test = PicInfo()
        val preview = inout_String("")

        getPicInfo(
            nbColumns, nbRows,
            data,
            columnsBefore.value, columnsAfter.value,
            nbRowsBefore.value, nbRowsAfter.value,
            spliner = 8, lower = .6, highter = 1.2,
            control, test, preview, false
        )

        DWInfo("control=$control")
        DWInfo("test=$test")
        DWInfo("preview=$preview")

        val heightArea = control.area.toDouble()
        // A zero control area gives infinity or NaN here rather than an exception.
        val ratio = test.area / heightArea

        val testReducednbRows = nbRows - (nbRowsBefore.value + nbRowsAfter.value)
        val testReducednbColumns = nbColumns - (columnsBefore.value + columnsAfter.value)
        val reducedRatio = testReducednbColumns.toDouble() / testReducednbRows.toDouble()
        // Only crops with width/height strictly between 3.4 and 11 are kept, e.g. 400x60 with
        // 20+20 column and 10+10 row margins gives 360/40 = 9.0.
        if (reducedRatio > 3.4 && reducedRatio < 11.0) {
            var body = byteArrayOf()
            body += "P5 $testReducednbColumns $testReducednbRows 255\n".toByteArray()

            // Row-major offset of the crop's top-left pixel: with 400 columns, 10 rows and 20
            // columns before, it is 4020; each loop step then adds one full row.
            var posSource = nbColumns * nbRowsBefore.value + columnsBefore.value

            for (line in 0..testReducednbRows - 1) {
                body += data.sliceArray(posSource..posSource + testReducednbColumns - 1)
                posSource += nbColumns
            }

            val image: String = Base64.encodeToString(body, Base64.NO_WRAP)

            return PhysicalItem(scannedValue = scannedValue, ratio = ratio, control = control, test = test, preview = preview.value, image = image, qrPixels =  0.0)
        } else {
            DWError("reduced image has invalid ratio ${reducedRatio}")
        }
    } else {
        DWError("can't get limits (error $error)")
    }
    return null
}
