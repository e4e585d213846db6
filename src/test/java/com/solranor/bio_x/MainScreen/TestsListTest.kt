/*
 * Drives the Tests tab under Robolectric against a stub backend. It checks each row's title,
 * subtitle and icon name for two stored tests, then deletes both rows by long press. Finally it
 * checks that the empty list shows a message cell whose touch switches to the Timer tab.
 * TestsManager.shared and UserDefaults.standard are filled before launchMain because the tab reads
 * them when it is created. The try/finally tears down the activity and the backend even when an
 * assertion fails.
 */
package com.solranor.bio_x.MainScreen

import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf

/** The Tests tab's rows, deleting by long press, and the empty list's message cell. */
@RunWith(RobolectricTestRunner::class)
class TestsListTest {
    @Case fun rowsShowTestsLongPressDeletesAndTheEmptyCellLeadsToTimer() {
        val backend = TestSupport.startBackend()
        val now = System.currentTimeMillis()
        // nbFailures = 1 is what puts the single warning sign after "Migrating" in row 0's title.
        val learning = makeTest("1Y101-0.8_1.2-20260101LY01", Status.migrating, now + 90_000, 2).apply { nbFailures = 1 }
        val normal = makeTest("1A101-0.8_1.2-20260101LA01", Status.analysed, now + 60_000, 3)
            .apply { analysisResult = AnalysisResult(RawResult.positive) }
        TestsManager.shared.tests.addAll(listOf(learning, normal))
        UserDefaults.standard.setTests(TestsManager.shared.tests, "tests")
        // Both scanned values start in "history", so the check after the deletions shows which
        // entry survives a delete.
        UserDefaults.standard.setStringArray(arrayListOf(learning.scannedValue, normal.scannedValue), "history")
        val controller = launchMain(R.id.navigation_tests)
        try {
            val main = controller.get()
            val list = currentTab(main).requireView()
            val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
            // Idling the main looper first lets pending adapter updates, such as the one after a
            // delete, be laid out before the holder lookup; the !! fails the case if position i
            // has no bound holder.
            fun row(i: Int): View { shadowOf(Looper.getMainLooper()).idle(); return recycler.findViewHolderForAdapterPosition(i)!!.itemView }
            fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
            // The expected subtitle is formatted from the same end stamp with the same pattern, so
            // it matches whatever the clock and time zone.
            val date = DateFormat.format("dd MMM yyyy HH:mm", learning.endOfMigrationMilliStamp).toString()

            assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.message_cell).visibility)
            assertEquals("Test #2 — Migrating\u26a0\ufe0f", text(row(0), R.id.test_title))
            assertEquals("Item #101 — $date", text(row(0), R.id.test_subtitle))
            // A migrating icon name carries the end stamp in whole seconds, then two tolerances:
            // an end of 1,000,090,000 ms gives "migrating_1000090_30.0_30.0".
            assertEquals("migrating_${learning.endOfMigrationMilliStamp / 1000}_30.0_30.0",
                row(0).findViewById<TestsFragmentIconView>(R.id.icon_view).rawIcon)
            assertEquals("Test #3 — Positive", text(row(1), R.id.test_title))
            assertEquals("icon_0c02_0000_f00f", row(1).findViewById<TestsFragmentIconView>(R.id.icon_view).rawIcon)

            // Each pass deletes whatever is at position 0: after the first delete, the normal test
            // moves up to row 0, so the loop order matches the list order.
            for (deleted in listOf(learning, normal)) {
                // The delete view is taken before the long press, so the visibility check and the
                // click act on the view that the press revealed.
                val delete = row(0).findViewById<View>(R.id.action)
                row(0).performLongClick()
                assertEquals(View.VISIBLE, delete.visibility)
                delete.performClick()
                assertTrue(TestSupport.waitFor { backend.calls().any { it.method == "delete" && it.params["testID"] == deleted.uuid } })
            }
            assertEquals(0, TestsManager.shared.testsCount)
            // After both deletes, only the normal test's scanned value remains in "history";
            // deleting the Y-coded test removed its entry.
            assertEquals(listOf(normal.scannedValue), UserDefaults.standard.stringArray("history"))
            val cell = list.findViewById<View>(R.id.message_cell)
            assertEquals(View.VISIBLE, cell.visibility)
            val t = SystemClock.uptimeMillis()
            // One ACTION_DOWN at (1, 1), with down time equal to event time, is enough to start
            // the switch; the idle that follows lets the navigation run.
            cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(R.id.navigation_timer, main.bottomNavigationView.selectedItemId)
            assertTrue(currentTab(main) is TimerFragment)
        } finally {
            // The activity is torn down before the backend stops, so no late calls from the screen
            // hit a stopped stub.
            controller.pause().stop().destroy()
            backend.stop()
        }
    }
}
