/*
 * Exercises the main activity, AppDelegate, under Robolectric: tab choice and its memory, location
 * stored for new tests, alerts before a migration ends, and the User tab's reset. Each case gets a
 * fresh BackendStub from the @Before/@After pair. The private helpers build activities, tap
 * bottom-navigation items, advance the paused main looper by a set time and read posted
 * notifications. TestsManager.shared and UserDefaults.standard carry state into the activity, so
 * each case seeds them before launching.
 */
package com.solranor.bio_x

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solranor.bio_x.MainScreen.InformationFragment
import com.solranor.bio_x.MainScreen.TestsFragment
import com.solranor.bio_x.MainScreen.TimerFragment
import com.solranor.bio_x.UserDefaults.UserDefaults.Companion.standard
import com.solranor.bio_x.stubs.BackendStub
import com.solranor.bio_x.stubs.LocationStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var backend: BackendStub
    /**
     * A getter, so each use reads the application of the running case.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { backend = TestSupport.startBackend() }
    @After fun stop() { backend.stop() }

    private fun launch(): AppDelegate = Robolectric.buildActivity(AppDelegate::class.java).setup().get()
    private fun nav(main: AppDelegate): BottomNavigationView = main.findViewById(R.id.nav_view)
    private fun tab(main: AppDelegate): Fragment = TestSupport.currentTab(main)
    /**
     * Idling after the click lets the fragment switch commit before the caller inspects the
     * current tab.
     */
    private fun tap(main: AppDelegate, id: Int) { nav(main).findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
    /**
     * Advancing the looper's clock runs delayed tasks, such as scheduled alerts, whose time falls
     * within the given span.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Each call creates a new test from the first dummy QR content, with an end msToEnd after the
     * current time.
     */
    private fun migratingTest(msToEnd: Long): com.solranor.bio_x.Test =
        TestsManager.shared.newTest(My.globals.dummyQRContents[0], false, false)
            .also { it.endOfMigrationMilliStamp = System.currentTimeMillis() + msToEnd }

    // Tabs, Information forced until informed, last tab remembered, re-taps, `check` at start.
    @Test fun mainScreenTabs() {
        // A test exists before launch, so the Timer has a summary to show after the re-tap at 204.
        val next = TestsManager.shared.newTest(My.globals.dummyQRContents[0], false, false)
        standard.setInt(R.id.navigation_tests, "lastTabBarTag")
        val main = launch()
        assertEquals(R.id.navigation_information, nav(main).selectedItemId)
        assertTrue(tab(main) is InformationFragment)
        assertTrue(TestSupport.waitFor { backend.calls().any { it.method == "check" && it.params["userID"] == My.nullID } })

        tap(main, R.id.navigation_timer)
        assertEquals(R.id.navigation_timer, standard.int("lastTabBarTag"))
        val status = tab(main).requireView().findViewById<TextView>(R.id.status_label)
        // The first tap onto the Timer leaves the status empty; only the re-tap fills it with the
        // test's summary.
        assertEquals("", status.text.toString())
        tap(main, R.id.navigation_timer)
        assertEquals(next.attributedDisplayedSummary.toString(), status.text.toString())
        assertTrue(status.text.isNotEmpty())

        // The receiver counts "firstInformationScreenWanted" broadcasts: the tap that switches to
        // Information sends none, and the re-tap sends one.
        var firstPageWanted = 0
        val receiver = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { firstPageWanted++ } }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("firstInformationScreenWanted"))
        tap(main, R.id.navigation_information)
        assertEquals(0, firstPageWanted)
        tap(main, R.id.navigation_information)
        assertEquals(1, firstPageWanted)
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)

        tap(main, R.id.navigation_tests)
        assertTrue(tab(main) is TestsFragment)
        // A second activity opens on the Tests tab stored by the tap at 217, unlike the first
        // launch, which was sent to Information.
        val again = launch()
        assertEquals(R.id.navigation_tests, nav(again).selectedItemId)
        assertTrue(tab(again) is TestsFragment)
    }

    // With permission (approximate is enough), the last known location's address is stored and new tests carry it.
    @Test fun locationIsStoredForNewTests() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With this last location, "location" stays "—" for the whole 2 s wait, so nothing is
        // stored.
        LocationStub.setLastLocation(0.0, -140.0)
        launch()
        assertFalse(TestSupport.waitFor(2.0) { standard.string("location") != "—" })
        LocationStub.setLastLocation(48.80, 2.30)
        launch()
        assertTrue(TestSupport.waitFor { standard.string("location") == "Paris" })
        // The stored coordinates are the resolved address's, not the raw location's: 48.80 and
        // 2.30 become 48.8566 and 2.3522.
        assertEquals(48.8566f, standard.float("latitude"))
        assertEquals(2.3522f, standard.float("longitude"))
        assertEquals("FR", standard.string("country"))
        // A test created after the lookup copies the stored coordinates and place name.
        val test = TestsManager.shared.newTest(My.globals.dummyQRContents[0], false, false)
        assertEquals(48.8566f, test.latitude)
        assertEquals(2.3522f, test.longitude)
        assertEquals("Paris", test.location)
    }

    // An alert 30 s before a migrating test's end; rescheduled after a delete.
    @Test fun migrationAlertBeforeTheEndAndRescheduledAfterDelete() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = TestSupport.launchMain(R.id.navigation_timer).get()
        // With the alert set 30 s before the end, these tests' alerts fall about 1 s and 4 s from
        // now.
        val deleted = migratingTest(31_000)
        val kept = migratingTest(34_000)
        main.prepareNotificationFor(deleted)
        main.prepareNotificationFor(kept)
        (tab(main) as TimerFragment).delete(deleted)
        // At 3.5 s, the deleted test's alert (due near 1 s) has not been posted, so the delete
        // cancelled it.
        idleFor(3_500)
        assertTrue(notifications().isEmpty())
        // At 4.5 s in total, only the kept test's alert (due near 4 s) has been posted, titled
        // with its display name.
        idleFor(1_000)
        assertEquals(kept.displayName, notifications().single().extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString())
    }

    // The User tab's reset, once confirmed, wipes all but jsonID and non-learning history.
    @Test fun userResetWipesTheStoredData() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        standard.setBoolean(true, "authentified")
        // One history entry has kind A and one kind Y; only the A entry survives the reset.
        standard.setStringArray(arrayListOf("1A101-0.8_1.2-1", "1Y101-0.8_1.2-2"), "history")
        val main = TestSupport.launchMain(R.id.navigation_user).get()
        // The calls queued at launch must have been sent first; afterwards jsonID is positive, and
        // the reset must keep it.
        assertTrue(TestSupport.waitFor { standard.stringArray("queue").isEmpty() })
        val jsonID = standard.int("jsonID")
        assertTrue(jsonID > 0)
        // This alert would fall about 1 s from now; after the reset and 2 s of looper time, none
        // has been posted.
        main.prepareNotificationFor(migratingTest(31_000))

        tab(main).requireView().findViewById<View>(R.id.user_reset).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // While the dialog is open and unconfirmed, nothing has been wiped.
        assertTrue(standard.boolean("authentified"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(standard.boolean("authentified"))
        assertEquals("", standard.string("installationID"))
        assertEquals(jsonID, standard.int("jsonID"))
        assertEquals(listOf("1A101-0.8_1.2-1"), standard.stringArray("history"))
        assertEquals(0, TestsManager.shared.testsCount)
        idleFor(2_000)
        assertTrue(notifications().isEmpty())
    }
}
