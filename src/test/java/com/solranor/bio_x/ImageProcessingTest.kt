package com.solranor.bio_x

import android.graphics.Color
import android.util.Base64
import com.solranor.bio_x.Processing.createBitmapFromImage
import com.solranor.bio_x.Processing.handleLevelsOfGray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test as JTest
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** The strip image processing (GetRatio.kt, Processing/ImageManagement.kt) on small made-up gray images. */
@RunWith(RobolectricTestRunner::class)
class ImageProcessingTest {

    /**
     * A dark (50) window whose left and right 10 columns are bright (200), crossed by a bright
     * (200) strip on rows 10..29 holding a control line (100) and a test line of the given gray.
     */
    private fun strip(columns: Int = 100, rows: Int = 40, testGray: Int = 100, bandRows: IntRange = 10..29): ByteArray {
        val data = ByteArray(columns * rows)
        val n = columns - 21                                  // what reduce leaves: columns 10 until columns - 11
        for (y in 0 until rows) for (x in 0 until columns) {
            val inBand = y in bandRows
            val i = x - 10
            data[x + y * columns] = when {
                x < 10 || x >= columns - 10 -> 200
                !inBand -> 50
                i in (n * 0.23 - 2).toInt()..(n * 0.23 + 2).toInt() -> 100
                i in (n * 0.66 - 2).toInt()..(n * 0.66 + 2).toInt() -> testGray
                else -> 200
            }.toByte()
        }
        return data
    }

    private fun reduced(columns: Int, rows: Int, data: ByteArray): Pair<Int, List<Int>> {
        val m = List(4) { inout_Int(-7) }
        val error = reduce(columns, rows, data, m[0], m[1], m[2], m[3])
        return error to m.map { it.value }
    }

    @JTest fun reduceFindsTheStripOrReportsWhatIsMissing() {
        // margins: columns before/after, rows before/after (4 rows inside the strip's edges)
        assertEquals(0 to listOf(10, 11, 13, 14), reduced(100, 40, strip()))
        assertEquals(1 or 2 or 4 or 8, reduced(100, 40, ByteArray(4000) { 120 }).first)     // blank
        assertEquals(16, reduced(100, 30, strip(rows = 30, bandRows = 10..19)).first and 16)  // < 12 rows left
        assertEquals(32, reduced(30, 40, strip(columns = 30)).first and 32)                 // < 12 columns left
        assertEquals(-1, reduced(2, 40, ByteArray(80)).first)
    }

    @JTest fun getPicInfoLocatesTheControlAndTestLines() {
        val control = PicInfo(); val test = PicInfo(); val preview = inout_String("")
        // the strip alone: 240 columns, control line around 56, test line (half as deep) around 157
        val columns = 240; val rows = 20
        val data = ByteArray(columns * rows) { i ->
            when (i % columns) { in 50..63 -> 100; in 150..163 -> 150; else -> 200 }.toByte()
        }
        assertEquals(0, getPicInfo(columns, rows, data, 0, 0, 0, 0, 8, .6, 1.2, control, test, preview, false))
        assertTrue("$control", abs(control.mid - 56) <= 2 && abs(test.mid - 156) <= 2)
        assertEquals(239 / 14, control.halfWidth)
        assertEquals(control.mid - control.halfWidth to control.mid + control.halfWidth, control.begin to control.end)
        val ratio = test.area.toDouble() / control.area
        assertTrue("ratio $ratio", control.area > 0 && ratio > 0.4 && ratio < 0.6)
        assertTrue(preview.value!!.startsWith("<html>") && preview.value!!.contains("id=\"control\""))
        // no test line (a negative strip): nothing found in the test window
        val flat = ByteArray(columns * rows) { i -> (if (i % columns in 50..63) 100 else 200).toByte() }
        val control2 = PicInfo(); val test2 = PicInfo()
        getPicInfo(columns, rows, flat, 0, 0, 0, 0, 8, .6, 1.2, control2, test2, preview, false)
        assertEquals(listOf(0, 0, 0), listOf(test2.area, test2.begin, test2.end))
        assertEquals(control.mid, control2.mid)
        assertTrue(control2.area > 0)
        // margins leaving no row
        assertEquals(-2, getPicInfo(columns, rows, data, 0, 0, 10, 10, 8, .6, 1.2, control, test, preview, false))
    }

    @JTest fun locatePicsSkipsANoiseDipAndThePreviewSurvivesALostLine() {
        // a one-item dip in the test window before the test line (150..163)
        val sums = IntArray(240) { if (it in 150..163) 3000 else 4000 }.also { it[130] = 3500 }
        val test = PicInfo()
        locatePics(240, sums, 4000, 3000, .6, 1.2, 1, test, false)
        assertEquals(157, test.mid)
        // a control line found by one pass and lost by the next: begin and end 0, halfWidth kept
        val control = PicInfo()
        locatePics(240, IntArray(240) { if (it in 50..63) 3000 else 4000 }, 4000, 3000, .6, 1.2, 0, control, false)
        val flat = IntArray(240) { 4000 }
        locatePics(240, flat, 4000, 3000, .6, 1.2, 0, control, false)
        assertEquals(listOf(0, 0, 17), listOf(control.begin, control.end, control.halfWidth))
        assertTrue(createPreview(240, flat, 4000, 3000, control, test).contains("\"-4,200 -4,200 -3,200"))
    }

    @JTest fun handleLevelsOfGrayCropsTheStripAndMeasuresTheRatio() {
        val item = handleLevelsOfGray("1A101-0.8_1.2-X", 100, 40, strip(testGray = 100))!!
        assertEquals("1A101-0.8_1.2-X", item.scannedValue)
        assertTrue("ratio ${item.ratio}", item.ratio > 0.8 && item.ratio < 1.25)
        val lighter = handleLevelsOfGray("v", 100, 40, strip(testGray = 150))!!
        assertTrue("ratio ${lighter.ratio}", lighter.ratio > 0.3 && lighter.ratio < 0.7)
        // the crop (79 x 13) is kept as a PGM that createBitmapFromImage reads back
        val pgm = Base64.decode(item.image, Base64.DEFAULT)
        assertTrue(String(pgm, 0, 14).startsWith("P5 79 13 255\n"))
        val bitmap = createBitmapFromImage(item.image)
        assertEquals(79 to 13, bitmap.width to bitmap.height)
        val source = strip(testGray = 100)
        for ((x, y) in listOf(0 to 0, 20 to 5, 78 to 12)) {
            val gray = source[(x + 10) + (y + 13) * 100].toInt() and 0xff
            assertTrue("$x,$y", abs(Color.red(bitmap.getPixel(x, y)) - gray) <= 8)
        }
        // refused: a reduce error, and a crop outside the 3.4..11 width/height ratio
        assertNull(handleLevelsOfGray("v", 100, 40, ByteArray(4000) { 120 }))
        assertNull(handleLevelsOfGray("v", 60, 40, strip(columns = 60)))
    }

    @JTest fun createBitmapFromImageRefusesOtherPgms() {
        fun encoded(text: String, pixels: Int) =
            Base64.encodeToString(text.toByteArray() + ByteArray(pixels) { 9 }, Base64.NO_WRAP)
        assertEquals(3 to 2, createBitmapFromImage(encoded("P5 3 2 255\n", 6)).let { it.width to it.height })
        for (bad in listOf(encoded("P6 3 2 255\n", 6), encoded("P5 3 2 65535\n", 6), encoded("P5 3 2 255\n", 5)))
            assertThrows(RuntimeException::class.java) { createBitmapFromImage(bad) }
    }
}
