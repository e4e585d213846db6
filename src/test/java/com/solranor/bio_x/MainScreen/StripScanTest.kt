/*
 * Checks the whole strip scan for a test that is ready. The test is stored as ready before the
 * main activity opens on Timer. A "scan" answer sent to Timer makes it start the camera screen.
 * The shoot helper builds that screen from the started intent, gives the camera stub a generated
 * photo, taps the picture button, waits for the screen to finish and passes its result back to
 * Timer. A photo with a QR code leads to a processing test and a dialog. Validating in that dialog
 * stores and sends an analysed result, and cancelling returns the test to migrating. A photo
 * without a QR code counts a failure instead. The timer field is set by startOnTimer and read by
 * shoot, so startOnTimer must run first in every case.
 */
package com.solranor.bio_x.MainScreen

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.solranor.bio_x.AppDelegate
import com.solranor.bio_x.R
import com.solranor.bio_x.RawResult
import com.solranor.bio_x.Status
import com.solranor.bio_x.Test
import com.solranor.bio_x.TestSupport
import com.solranor.bio_x.TestsManager
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.stubs.BackendStub
import com.solranor.bio_x.stubs.CameraStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test as JTest
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Scanning a ready test's strip through the camera, then validating or cancelling it. */
@RunWith(RobolectricTestRunner::class)
class StripScanTest {
    private lateinit var backend: BackendStub
    /**
     * This value is both the ready test's scanned value and the text encoded in the photo's QR
     * code, so the photo is matched to that test.
     */
    private val value = "1A101-0.8_1.2-AB12"

    @Before fun setUp() {
        backend = TestSupport.startBackend()
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    @After fun tearDown() = backend.stop()

    /**
     * A photo of a version 2 QR code (25 modules, Q pixels wide at (left, top)) and, at the product
     * geometry's roi (x 2.88..4.86 Q right of the code's left edge, y 0.21..0.78 Q below its top),
     * a dark window holding a light strip with a control line and a test line of equal darkness.
     */
    private fun picture(withQR: Boolean): String {
        // The QR code is q = 250 pixels square with its top-left corner at (80, 200). The 1512×640
        // canvas leaves room on the right for the strip area, which ends near x = 80 + 4.86 × 250
        // ≈ 1296, plus 30 px of margin.
        val left = 80; val top = 200; val q = 250
        val image = BufferedImage(1512, 640, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, image.width, image.height)
        if (withQR) {
            // Version 2 has 25 modules, so without a margin each module is exactly 250 / 25 = 10
            // pixels. This keeps the code's edges, which the roi is measured from, at left and
            // top.
            val hints = mapOf(EncodeHintType.QR_VERSION to 2, EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L)
            val m = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, q, q, hints)
            for (y in 0 until m.height) for (x in 0 until m.width)
                // Only dark modules are painted (RGB 0, black) on the white background.
                if (m[x, y]) image.setRGB(left + x, top + y, 0)
        }
        // x0 = 80 + 2.879794 × 250 ≈ 799.9 and w ≈ 495.9, the strip area's left edge and width in
        // pixels.
        val x0 = left + 2.879794 * q; val w = 1.983736 * q
        // The top fraction is 1 − 0.218182 − 0.572727 ≈ 0.209, so y0 ≈ 200 + 52.3 = 252.3 and h ≈
        // 143.2. The area therefore spans about 0.21 to 0.78 of q below the code's top.
        val y0 = top + (1 - 0.218182 - 0.572727) * q; val h = 0.572727 * q
        fun gray(v: Int) = Color(v, v, v)
        // Fills an axis-aligned box between two corners; the doubles are truncated to ints, and
        // the width and height are truncated from their differences.
        fun rect(c: Color, ax: Double, ay: Double, bx: Double, by: Double) {
            g.color = c; g.fillRect(ax.toInt(), ay.toInt(), (bx - ax).toInt(), (by - ay).toInt())
        }
        // The dark window covers the middle 80% of the area's width and extends 30 px above and
        // below it.
        rect(gray(60), x0 + 0.1 * w, y0 - 30, x0 + 0.9 * w, y0 + h + 30)           // window
        // The light strip fills the middle 40% of the area's height and extends 30 px beyond it on
        // both sides, so it crosses the whole window.
        rect(gray(230), x0 - 30, y0 + 0.3 * h, x0 + w + 30, y0 + 0.7 * h)          // strip
        for (c in listOf(0.284, 0.628))                                          // control, test
            // Each line is centred at 28.4% or 62.8% of the area's width, is 4.8% of w wide (about
            // 24 px) and has the same gray of 100, so the test-to-control darkness ratio comes out
            // near 1.
            rect(gray(100), x0 + (c - 0.024) * w, y0 + 0.3 * h, x0 + (c + 0.024) * w, y0 + 0.7 * h)
        // The graphics context is released before the image is written to the temporary PNG.
        g.dispose()
        val file = File.createTempFile("strip", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        return file.path
    }

    /**
     * Set by startOnTimer and used by shoot and by the cases.
     */
    private lateinit var timer: TimerFragment

    /** The main screen on Timer with a ready test: test detail's scan answer makes Timer take its picture. */
    private fun startOnTimer() {
        val test = TestsManager.shared.newTest(value, isUniversal = false, waiting = false)
        // The end stamp is 20 s ahead and the status is forced to ready; indexForUpdated stores
        // the test before the main activity launches, so Timer shows it.
        test.endOfMigrationMilliStamp = System.currentTimeMillis() + 20_000
        test.status = Status.ready
        TestsManager.shared.indexForUpdated(test)
        timer = TestSupport.currentTab(TestSupport.launchMain(R.id.navigation_timer).get()) as TimerFragment
        // Sends Timer the detail screen's "scan" answer directly, which makes Timer start the
        // camera screen for result.
        timer.onActivityResult(TestsFragment.REQUEST_DETAIL, Activity.RESULT_OK, Intent().putExtra("action", "scan"))
    }

    /** Takes the picture in the camera screen Timer opened and hands its answer back to Timer. */
    private fun shoot(withQR: Boolean): Test {
        // Takes the camera screen's intent off the started-activity queue, so each call to shoot
        // handles the request issued just before it.
        val intent = shadowOf(timer.requireActivity()).nextStartedActivityForResult.intent
        assertEquals(SearchQrActivity::class.java.name, intent.component!!.className)
        val search = Robolectric.buildActivity(SearchQrActivity::class.java, intent).setup().get()
        // The picture is set before the tap, so the shot uses this photo.
        CameraStub.setPicture(picture(withQR))
        search.findViewById<Button>(R.id.take_picture_button).performClick()
        // Analysis finishes asynchronously, so the helper polls until the camera screen is
        // finishing.
        assertTrue(TestSupport.waitFor { search.isFinishing })
        val result = shadowOf(search).resultIntent
        assertEquals("update", result.getStringExtra("action"))
        // The camera screen's own result code goes back to Timer together with the "update"
        // intent.
        timer.onActivityResult(TestsFragment.REQUEST_DETAIL, shadowOf(search).resultCode, result)
        // Reads the test again from the manager by its scanned value, so the caller sees the state
        // Timer stored.
        return TestsManager.shared.existingTest(value)!!
    }

    private fun dialogButton(id: Int): Button {
        // Waits, with 6.0 as waitFor's limit, until the latest alert dialog is showing, then
        // returns its button with the given id.
        assertTrue(TestSupport.waitFor(6.0) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        return (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById(id)
    }

    @JTest fun scannedStripValidatedStoresTheAnalysedResult() {
        startOnTimer()
        val test = shoot(withQR = true)
        // A found QR code leaves the test processing with its picture kept while the validation
        // dialog is open.
        assertEquals(Status.processing, test.status)
        assertNotNull(test.picture)
        dialogButton(R.id.validate_button).performClick()
        // Validation completes asynchronously, so the case polls for the analysed status.
        assertTrue(TestSupport.waitFor { test.status == Status.analysed })
        // equal control and test lines: ratio ~1, above kind A's 0.8 cut-off
        val ratio = test.validatedPhysicalItems[0][0].ratio
        // The two lines are equally dark, so the ratio must lie strictly between 0.8 and 1.25.
        assertTrue("ratio $ratio", ratio > 0.8 && ratio < 1.25)
        assertEquals(RawResult.positive, test.analysisResult.rawResult)
        // The first test persisted under "tests" must already carry the analysed status.
        val stored = UserDefaults.standard.tests("tests").first()
        assertEquals(Status.analysed, stored.status)
        assertTrue(TestSupport.waitFor { backend.calls().any { it.method == "result" } })
        // The stub's stored record for this uuid must hold the same picture and the "positive"
        // result that were sent.
        val sent = backend.tests()[test.uuid]!!
        assertEquals(test.picture, sent["picture"])
        assertEquals("positive", (sent["result"] as Map<*, *>)["result"])
    }

    @JTest fun failedScanCountsAFailureAndCancelledScanGoesBackToMigrating() {
        startOnTimer()
        // With no QR code in the photo, the toast names a NotFoundException, the status stays
        // migrating and one failure is counted both in memory and in storage.
        var test = shoot(withQR = false)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NotFoundException"))
        assertEquals(Status.migrating, test.status)
        assertEquals(1, test.nbFailures)
        assertEquals(1, UserDefaults.standard.tests("tests").first().nbFailures)
        // Asks Timer for another picture; shoot then takes the new camera intent this call
        // started.
        timer.takePicture(test)
        test = shoot(withQR = true)
        assertEquals(Status.processing, test.status)
        // Cancelling in the dialog returns the test to migrating in memory and in storage, and
        // leaves no raw result and no validated items.
        dialogButton(R.id.cancel_button).performClick()
        assertEquals(Status.migrating, test.status)
        assertEquals(Status.migrating, UserDefaults.standard.tests("tests").first().status)
        assertEquals(RawResult.unknown, test.analysisResult.rawResult)
        assertTrue(test.validatedPhysicalItems.isEmpty())
    }
}
