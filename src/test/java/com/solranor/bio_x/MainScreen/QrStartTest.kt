/*
 * Exercises starting a test from the Timer tab. Each case taps the start button, takes the scanner
 * intent the main activity asked for, builds the scanner from that same intent and shows it a
 * generated QR picture through the camera stub. The scanner's result intent is then handed back to
 * the main activity by hand with receiveResult, because Robolectric does not route results between
 * activities built this way. Every built activity controller is kept in a list so teardown can
 * close it before the backend stub stops. The cases cover an unknown code, a first start, a
 * repeated code, leaving the Timer before the delayed detail screen opens, and the dummy-insert
 * menu item.
 */
package com.solranor.bio_x.MainScreen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.gson.Gson
import com.solranor.bio_x.*
import com.solranor.bio_x.TestSupport.currentTab
import com.solranor.bio_x.TestSupport.launchMain
import com.solranor.bio_x.MainScreen.QrTimerFixtures.qrPicture
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.stubs.BackendStub
import com.solranor.bio_x.stubs.CameraStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test as Case
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Starting a test from Timer's start button, by its QR code or the dummy menu item. */
@RunWith(RobolectricTestRunner::class)
class QrStartTest {
    /**
     * Backend stub started fresh for each case; the scanner and main activity send their calls to
     * it.
     */
    private lateinit var backend: BackendStub
    /**
     * Every main and scanner controller built in a case, kept so teardown can pause, stop and
     * destroy all of them.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun setUp() {
        backend = TestSupport.startBackend()
        // Permissions are granted before any scanner is built, so its camera setup does not wait
        // on a prompt.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    @After fun tearDown() {
        // runCatching lets teardown keep closing the remaining controllers and still stop the
        // backend when one controller throws, for example because it is already destroyed.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        backend.stop()
    }

    /**
     * Launches the main activity on the Timer tab and registers its controller for teardown.
     */
    private fun main() = launchMain(R.id.navigation_timer).also { controllers += it }.get()

    /** Taps Timer's start button and opens the scanner it asked for, camera bound. */
    private fun openScanner(main: AppDelegate): Pair<Intent, SearchQrActivity> {
        (currentTab(main) as TimerFragment).requireView().findViewById<android.view.View>(R.id.start_button).performClick()
        // Takes the request the start button issued off Robolectric's queue of started activities,
        // and checks that it targets the scanner.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(SearchQrActivity::class.java.name, request.component!!.className)
        // The scanner is built from the request itself, so any extras the main activity set reach
        // it unchanged.
        val scanner = Robolectric.buildActivity(SearchQrActivity::class.java, request).setup().also { controllers += it }.get()
        // Idles the main looper so the camera binding work posted during setup has run before a
        // picture is shown.
        looper.idle()
        // The request is returned too, because receiveResult needs it to match the scanner's
        // answer to the pending request.
        return request to scanner
    }

    /** Shows a QR code to the camera; the vibration's 5 s silence window is reopened first. */
    private fun show(text: String) {
        // Zeroes the last-vibration stamp, a top-level property of Utils.kt that Kotlin compiles
        // into the static field of class UtilsKt. Renaming either the file or the property makes
        // this reflection call throw.
        ReflectionHelpers.setStaticField(Class.forName("com.solranor.bio_x.Extras.UtilsKt"), "gLastStampVibration", 0.0)
        // The case requires the camera stub to report 1 for the new picture, then idles so the
        // scanner has processed that frame before any assertion.
        assertEquals(1, CameraStub.setPicture(qrPicture(text)))
        looper.idle()
    }

    @Case fun knownCodeStartsATestUnknownVibratesSeenShowsIt() {
        val main = main()
        val code = "1A101-0.8_1.2-0.7_1.1-20260101QR01"
        val (request, scanner) = openScanner(main)
        // Item 999 is not a known product: the scanner shows a toast, stays open and creates no
        // test.
        show("1A999-0.8_1.2-20260101QR02")
        assertEquals("Unknown test.", ShadowToast.getTextOfLatestToast())
        assertFalse(scanner.isFinishing)
        assertEquals(0, TestsManager.shared.testsCount)

        // A known code closes the scanner and records the code in the scan history before the main
        // activity sees any result.
        show(code)
        assertTrue(scanner.isFinishing)
        assertTrue(UserDefaults.standard.stringArray("history").contains(code))
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        val test = TestsManager.shared.existingTest(code)!!
        assertEquals(Status.migrating, test.status)
        // The end-of-migration stamp keys referencesMap, which shows that the main activity
        // scheduled the timer for this test.
        assertTrue(main.referencesMap.containsKey(test.endOfMigrationMilliStamp))
        // The start call reaches the backend off the main thread, so the case polls until a call
        // carries the test's uuid and the scanned code.
        assertTrue(TestSupport.waitFor { backend.calls().any { it.method == "start" && it.params["testID"] == test.uuid && it.params["qrCode"] == code } })
        // 1500 ms of looper time lets the delayed detail screen open for the new test.
        looper.idleFor(Duration.ofMillis(1500))
        val detail = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(TestDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(test.uuid, Gson().fromJson(detail.getStringExtra("test"), Test::class.java).uuid)

        // A second scan of the same code must not make a new test.
        val (request2, scanner2) = openScanner(main)
        show(code)
        shadowOf(main).receiveResult(request2, Activity.RESULT_OK, shadowOf(scanner2).resultIntent)
        assertEquals("This test has already been started.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, TestsManager.shared.testsCount)
        assertEquals("Test #1\nItem #101", (currentTab(main) as TimerFragment).requireView()
            .findViewById<TextView>(R.id.description_label).text.toString())
        // Only the first scan may reach the backend as a start call.
        assertEquals(1, backend.calls().count { it.method == "start" })

        // the Timer is left before the new test's detail is due to open
        val (request3, scanner3) = openScanner(main)
        // A third, new code whose detail screen would open only after the delay.
        show("1A101-0.8_1.2-0.7_1.1-20260101QR03")
        shadowOf(main).receiveResult(request3, Activity.RESULT_OK, shadowOf(scanner3).resultIntent)
        main.bottomNavigationView.selectedItemId = R.id.navigation_tests
        // Nothing is asserted after this point: the case only needs idling past the delayed open
        // to run without an exception once another tab is selected.
        looper.idleFor(Duration.ofMillis(1500))
    }

    @Case fun insertDummyMakesATestShownByTheTimer() {
        val main = main()
        val (request, scanner) = openScanner(main)
        // The dummy menu item answers with action "insert" and creates a test for the first entry
        // of dummyQRContents, without any camera picture.
        shadowOf(scanner).clickMenuItem(R.id.insert_dummy)
        val result = shadowOf(scanner).resultIntent
        assertEquals("insert", result.getStringExtra("action"))
        val dummy = My.globals.dummyQRContents[0]
        val test = TestsManager.shared.existingTest(dummy)!!
        assertEquals(test.uuid, Gson().fromJson(result.getStringExtra("test"), Test::class.java).uuid)
        // The dummy code's product number, 101, is stored as the last product seen.
        assertEquals(101, UserDefaults.standard.int("lastSeenBIOK"))
        assertTrue(UserDefaults.standard.stringArray("history").contains(dummy))
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        assertTrue(main.referencesMap.containsKey(test.endOfMigrationMilliStamp))
        // removing a request that is not pending keeps this one
        main.removePendingNotificationRequests(longArrayOf(1L))
        // The handler's message uses what 0, and its token is the object stored in referencesMap
        // under the test's end stamp.
        assertTrue(main.handler.hasMessages(0, main.referencesMap[test.endOfMigrationMilliStamp]))
        assertEquals("Test #1\nItem #101", (currentTab(main) as TimerFragment).requireView()
            .findViewById<TextView>(R.id.description_label).text.toString())
    }
}
