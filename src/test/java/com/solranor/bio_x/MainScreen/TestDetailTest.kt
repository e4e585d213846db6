/*
 * Exercises the test detail screen with a backend stub started before each case and stopped after
 * it. The first case stores a test, launches the main activity on the Tests tab and opens the
 * detail screen from the list's first row. It edits the target fields, checks that a validated
 * change is sent as an "update" call, and after the result is handed back checks that the row's
 * title reflects it. The second case uses the detail helper, which builds the screen from a
 * serialized test and idles the looper. It checks, for each status, the action button's label and
 * the options menu, and that the certificate item sends a "certificate" call.
 */
package com.solranor.bio_x.MainScreen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solranor.bio_x.*
import com.solranor.bio_x.TestSupport.currentTab
import com.solranor.bio_x.TestSupport.launchMain
import com.solranor.bio_x.MainScreen.QrTimerFixtures.makeTest
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.stubs.BackendStub
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test as Case
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The test detail screen opened from the Tests tab. */
@RunWith(RobolectricTestRunner::class)
class TestDetailTest {
    private lateinit var backend: BackendStub
    private val gson = Gson()

    @Before fun setUp() { backend = TestSupport.startBackend() }
    @After fun tearDown() = backend.stop()

    /**
     * Builds the detail screen straight from the test's JSON without a main activity, then idles
     * so the work posted during setup has run.
     */
    private fun detail(test: Test) = Robolectric.buildActivity(TestDetailActivity::class.java,
        Intent().putExtra("test", gson.toJson(test))).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Case fun editsAreValidatedSentAndRefreshTheListRow() {
        // A migrating product 102 test whose end stamp is five minutes ahead.
        val test = makeTest("1C102-0.8_1.2-20260101DT01", Status.migrating, System.currentTimeMillis() + 300_000)
        TestsManager.shared.tests.add(test)
        // The test is added and persisted before the main activity launches, so the Tests list
        // shows it at position 0.
        UserDefaults.standard.setTests(TestsManager.shared.tests, "tests")
        // The controller is kept outside try so finally can pause, stop and destroy the main
        // activity even when an assertion fails.
        val controller = launchMain(R.id.navigation_tests)
        try {
            val main = controller.get()
            val recycler = currentTab(main).requireView().findViewById<RecyclerView>(R.id.recycler_view)
            recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // The row tap starts the detail screen for result; building it from that same request
            // keeps the test extra the list set.
            val request = shadowOf(main).nextStartedActivityForResult.intent
            val detail = Robolectric.buildActivity(TestDetailActivity::class.java, request).setup().get()
            // A migrating test offers "Scan" as its action.
            assertEquals("Scan", detail.findViewById<Button>(R.id.action_button).text.toString())
            detail.findViewById<View>(R.id.on_backend_online_button).performClick()
            // The backend button starts the backend-page screen as a plain activity, not for
            // result.
            assertEquals(TestMoreOnBackendOnlineActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

            detail.findViewById<EditText>(R.id.test_detail_target_id).setText("COW-7")
            detail.findViewById<EditText>(R.id.test_detail_target_owners_s_name).setText("Dupont")
            detail.findViewById<EditText>(R.id.test_detail_target_owner_id).setText("F-12")
            detail.findViewById<EditText>(R.id.test_detail_comment).setText("calm")
            // Tapping the second matrix option stores index 1 at once, under a key that carries
            // the product number, 102.
            detail.findViewById<View>(R.id.test_detail_matrix_1).performClick()
            assertEquals(1, UserDefaults.standard.int("matrixIndex[102]"))
            // Validating the change finishes the screen with action "update" and the new
            // matrixIndex in the returned test.
            shadowOf(detail).clickMenuItem(R.id.validate_detail_change)
            assertTrue(detail.isFinishing)
            val result = shadowOf(detail).resultIntent
            assertEquals("update", result.getStringExtra("action"))
            assertEquals(1, gson.fromJson(result.getStringExtra("test"), Test::class.java).matrixIndex)
            // The update reaches the backend asynchronously, with parameters named targetID,
            // targetOwnersName, targetOwnerID and comment.
            assertTrue(TestSupport.waitFor { backend.calls().any { it.method == "update" && it.params["testID"] == test.uuid &&
                it.params["targetID"] == "COW-7" && it.params["targetOwnersName"] == "Dupont" &&
                it.params["targetOwnerID"] == "F-12" && it.params["comment"] == "calm" } })

            shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
            // After the result is handed back, idling lets the list refresh before the manager and
            // the row are read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("COW-7", TestsManager.shared.testAtIndex(0).targetID)
            val title = recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.test_title)
            // The row title joins the target ID and the status label: "Animal ID COW-7 —
            // Migrating".
            assertEquals("Animal ID COW-7 — Migrating", title.text.toString())
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Case fun actionButtonFollowsStatusAndDoneTestsGetACertificate() {
        val now = System.currentTimeMillis()
        // A waiting test with end stamp -1 shows "Start timer", and a tap returns action
        // "startTimer".
        val waiting = detail(makeTest("1A101-0.8_1.2-20260101DT02", Status.waiting, -1))
        val start = waiting.findViewById<Button>(R.id.action_button)
        assertEquals("Start timer", start.text.toString())
        start.performClick()
        assertEquals("startTimer", shadowOf(waiting).resultIntent.getStringExtra("action"))

        // A test that expired 100 s ago offers "Delete", and its certificate item is disabled.
        val expired = detail(makeTest("1A101-0.8_1.2-20260101DT03", Status.expired, now - 100_000))
        assertEquals("Delete", expired.findViewById<Button>(R.id.action_button).text.toString())
        assertFalse(shadowOf(expired).optionsMenu.findItem(R.id.certificate).isEnabled)

        // A done test with a negative result and a comment hides the validate item and shows an
        // enabled certificate item.
        val done = makeTest("1A101-0.8_1.2-20260101DT04", Status.done, now - 200_000)
            .apply { analysisResult = AnalysisResult(RawResult.negative); comment = "late" }
        val doneDetail = detail(done)
        val menu = shadowOf(doneDetail).optionsMenu
        assertFalse(menu.findItem(R.id.validate_detail_change).isVisible)
        assertTrue(menu.findItem(R.id.certificate).isVisible && menu.findItem(R.id.certificate).isEnabled)
        shadowOf(doneDetail).clickMenuItem(R.id.certificate)
        // The certificate call carries the test's uuid, its comment, the display name "Test #1"
        // and a result map whose "result" is "negative".
        assertTrue(TestSupport.waitFor { backend.calls().any { it.method == "certificate" && it.params["testID"] == done.uuid &&
            it.params["testComment"] == "late" && it.params["testDisplayName"] == "Test #1" &&
            (it.params["result"] as Map<*, *>)["result"] == "negative" } })
    }
}
