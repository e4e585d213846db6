/*
 * Checks that the Timer tab follows GlobalTimerManager's ticks. A migrating test moves to ready
 * and then to expired as its end passes, an analysed test becomes done once its QR is found, and
 * each change reaches the stub backend. The tests are seeded in TestsManager.shared and
 * UserDefaults before launch. The case then changes the Test objects directly and polls the label
 * for up to 5 s, since updates arrive on a later tick rather than at once.
 */
package com.solranor.bio_x.MainScreen

import android.widget.TextView
import com.solranor.bio_x.*
import com.solranor.bio_x.Extras.TestsFragmentIconView
import com.solranor.bio_x.TestSupport.currentTab
import com.solranor.bio_x.TestSupport.launchMain
import com.solranor.bio_x.MainScreen.QrTimerFixtures.makeTest
import com.solranor.bio_x.UserDefaults.UserDefaults
import org.junit.Assert.*
import org.junit.Test as Case
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GlobalTimerManager's ticks refresh the Timer's test through its statuses, also after re-tapping the tab. */
@RunWith(RobolectricTestRunner::class)
class TimerTest {
    @Case fun ticksMoveTheShownTestToReadyExpiredAndDone() {
        val backend = TestSupport.startBackend()
        val now = System.currentTimeMillis()
        // An end 20 s ahead already counts as ready, as RulesTest's matching case shows, so the
        // first tick turns this test to "Ready to scan".
        val migrating = makeTest("1A101-0.8_1.2-20260101TM01", Status.migrating, now + 20_000)
        // Its end 31 s in the past, together with a positive result, lets the scan at foundQR
        // finish it as done.
        val analysed = makeTest("1A101-0.8_1.2-20260101TM02", Status.analysed, now - 31_000, 2)
            .apply { analysisResult = AnalysisResult(RawResult.positive) }
        TestsManager.shared.tests.addAll(listOf(migrating, analysed))
        UserDefaults.standard.setTests(TestsManager.shared.tests, "tests")
        val controller = launchMain(R.id.navigation_timer)
        try {
            val timer = currentTab(controller.get()) as TimerFragment
            val label = timer.requireView().findViewById<TextView>(R.id.status_label)
            val icon = timer.requireView().findViewById<TestsFragmentIconView>(R.id.test_fragment_icon_view)
            // The label is trimmed before comparison, and each wait gives the ticks up to 5 s to
            // catch up.
            fun shows(summary: String) = TestSupport.waitFor(5.0) { label.text.toString().trim() == summary }

            assertTrue(shows("Ready to scan"))
            assertEquals(Status.ready, migrating.status)
            // Even once the status is ready, the icon keeps the migrating form with the original
            // end in seconds.
            assertEquals("migrating_${(now + 20_000) / 1000}_30.0_30.0", icon.rawIcon)

            // Moving the end 40 s into the past goes beyond the 31 s at which RulesTest already
            // sees expiry, so the next tick marks the test expired and queues an "expired" call.
            migrating.endOfMigrationMilliStamp = now - 40_000
            assertTrue(shows("Expired"))
            assertEquals("expired", icon.rawIcon)
            assertTrue(TestSupport.waitFor { backend.calls().any { it.method == "expired" && it.params["testID"] == migrating.uuid } })

            timer.foundQR(analysed.scannedValue, false)
            assertTrue(TestSupport.waitFor(5.0) { analysed.status == Status.done })
            assertEquals("Positive", label.text.toString().trim())
            assertEquals("icon_0c02_0000_f00f", icon.rawIcon)
            // The "done" call's "result" parameter is a nested map whose own "result" is the raw
            // result's name.
            assertTrue(TestSupport.waitFor {
                backend.calls().any { it.method == "done" && (it.params["result"] as Map<*, *>)["result"] == "positive" }
            })

            // Re-tapping the Timer tab shows the next migrating test, which the ticks then move on.
            val next = makeTest("1A101-0.8_1.2-20260101TM03", Status.migrating, System.currentTimeMillis() + 20_000, 3)
            TestsManager.shared.tests.add(next)
            // Setting the already selected item counts as a re-tap, which makes the Timer pick its
            // next test.
            controller.get().bottomNavigationView.selectedItemId = R.id.navigation_timer
            assertTrue(shows("Ready to scan"))
            assertEquals(Status.ready, next.status)
        } finally {
            controller.pause().stop().destroy()
            backend.stop()
        }
    }
}
