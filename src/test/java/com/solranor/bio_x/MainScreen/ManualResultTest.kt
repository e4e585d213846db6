/*
 * Checks how the camera screen behaves as a test's failure count grows. It also checks the result
 * the screen hands back when the user enters the outcome by hand. The test's nbFailures travels
 * inside the intent as Gson JSON, so every screen is built fresh after the count changes. With two
 * failures the screen must offer the picture button. With three it must offer the positive and
 * negative buttons instead. A tap on either one finishes the screen with an "update" result that
 * carries the same test, marked analysed, with the matching raw result and no quantitative result.
 */
package com.solranor.bio_x.MainScreen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import com.google.gson.Gson
import com.solranor.bio_x.R
import com.solranor.bio_x.RawResult
import com.solranor.bio_x.Status
import com.solranor.bio_x.Test
import com.solranor.bio_x.TestSupport
import com.solranor.bio_x.TestsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** From the third failed scan, the camera screen offers positive/negative buttons instead. */
@RunWith(RobolectricTestRunner::class)
class ManualResultTest {

    /**
     * Grants camera and audio permissions before the activity is built, so setup does not stop on
     * a permission request. Each call serializes the test again, so the current nbFailures is what
     * the screen sees.
     */
    private fun cameraScreen(test: Test): SearchQrActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val intent = Intent(app, SearchQrActivity::class.java).putExtra("test", Gson().toJson(test))
        return Robolectric.buildActivity(SearchQrActivity::class.java, intent).setup().get()
    }

    /**
     * Short helper that reads a button's visibility on the given camera screen.
     */
    private fun SearchQrActivity.visibility(id: Int) = findViewById<Button>(id).visibility

    @org.junit.Test fun fromTheThirdFailureTheResultIsEnteredByHand() {
        val backend = TestSupport.startBackend()
        try {
            val test = TestsManager.shared.newTest("1A101-0.8_1.2-0.7_1.1-20261217AB12", false, false)
            // Two failures is still below the hand-entry point: the picture button shows and both
            // result buttons stay invisible.
            test.nbFailures = 2
            cameraScreen(test).run {
                assertEquals(View.VISIBLE, visibility(R.id.take_picture_button))
                assertEquals(View.INVISIBLE, visibility(R.id.positive_button))
                assertEquals(View.INVISIBLE, visibility(R.id.negative_button))
            }
            // From three failures on, the screen switches to hand entry. Each loop pass builds a
            // new screen because the button click finishes the one before it.
            test.nbFailures = 3
            for ((button, expected) in listOf(R.id.positive_button to RawResult.positive,
                                              R.id.negative_button to RawResult.negative)) {
                val screen = cameraScreen(test)
                assertEquals(View.INVISIBLE, screen.visibility(R.id.take_picture_button))
                assertEquals(View.VISIBLE, screen.visibility(button))
                screen.findViewById<Button>(button).performClick()
                assertTrue(screen.isFinishing)
                // The result must be RESULT_OK with action "update", and the returned JSON must
                // decode to the same test uuid.
                assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
                val result = shadowOf(screen).resultIntent
                assertEquals("update", result.getStringExtra("action"))
                val returned = Gson().fromJson(result.getStringExtra("test"), Test::class.java)
                assertEquals(test.uuid, returned.uuid)
                assertEquals(Status.analysed, returned.status)
                assertEquals(expected, returned.analysisResult.rawResult)
                // A hand-entered result carries only the raw positive or negative outcome, with no
                // quantitative value.
                assertEquals(null, returned.analysisResult.quantitativeResult)
            }
        } finally {
            // Stops the stub in finally, so a failed assertion does not leave it running for later
            // tests.
            backend.stop()
        }
    }
}
