/*
 * Checks the sub-target choice screen and the options screen for a product 103 test. The open
 * helper serializes a migrating test into the intent, builds the requested activity, idles the
 * main looper and returns one laid-out view for each row of the given list. The choice case checks
 * the titles, the mark on the preset choice and the tapped position returned on finish. The
 * options case toggles rows and checks the bit set returned when the Up item is selected.
 */
package com.solranor.bio_x.MainScreen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solranor.bio_x.*
import com.solranor.bio_x.MainScreen.QrTimerFixtures.makeTest
import com.solranor.bio_x.stubs.BackendStub
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test as Case
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A product 103 test's sub-target choice and option bits. */
@RunWith(RobolectricTestRunner::class)
class SubTargetTest {
    private lateinit var backend: BackendStub
    @Before fun setUp() { backend = TestSupport.startBackend() }
    @After fun tearDown() = backend.stop()

    /** The activity started with a product 103 test, and its laid out rows. */
    private fun <T : Activity> open(type: Class<T>, list: Int, choice: Int = 0): Pair<T, List<View>> {
        // Product 103 with a fixed end stamp of 1,000,000 ms; subTargetChoice is preset so the
        // screen can mark the current choice.
        val test = makeTest("1K103-0.8_1.2-20260101ST01", Status.migrating, 1_000_000L).apply { subTargetChoice = choice }
        val activity = Robolectric.buildActivity(type, Intent().putExtra("test", Gson().toJson(test))).setup().get()
        // The looper is idled so the RecyclerView lays out its rows; a row that is not laid out
        // would give a null view holder and fail the !!.
        shadowOf(Looper.getMainLooper()).idle()
        val recycler = activity.findViewById<RecyclerView>(list)
        return activity to (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * A row counts as marked when its image view's drawable was created from the selected_mark
     * resource.
     */
    private fun marked(row: View, id: Int) =
        shadowOf(row.findViewById<ImageView>(id).drawable).createdFromResId == R.drawable.selected_mark

    @Case fun choiceListsTheSitesAndReturnsTheTappedOne() {
        val (choice, rows) = open(ChoiceActivity::class.java, R.id.choice_recycler_view, choice = 1)
        assertEquals("Sampling site", choice.title.toString())
        assertEquals(listOf("Left", "Right", "Both"), rows.map { it.findViewById<TextView>(R.id.choice_title).text.toString() })
        // Preset choice 1 marks only the second row, "Right".
        assertEquals(listOf(false, true, false), rows.map { marked(it, R.id.choice_mark) })
        rows[2].performClick()
        assertTrue(choice.isFinishing)
        // Tapping the third row finishes the screen with position 2; -1 would mean the extra is
        // missing.
        assertEquals(2, shadowOf(choice).resultIntent.getIntExtra("position", -1))
    }

    @Case fun optionsToggleBitsAndReturnThemOnUp() {
        val (options, rows) = open(OptionsActivity::class.java, R.id.options_recycler_view)
        assertEquals("Notes", options.title.toString())
        assertEquals(listOf("Repeated test", "Under treatment"), rows.map { it.findViewById<TextView>(R.id.options_title).text.toString() })
        // Taps rows 0, 1 and 0: bit 0 is toggled on and off again and bit 1 stays on, so the
        // returned options value is binary 10, that is 2.
        for (i in listOf(0, 1, 0)) rows[i].performClick()
        shadowOf(options).clickMenuItem(android.R.id.home)
        assertTrue(options.isFinishing)
        // Selecting Up finishes the screen and returns the options value; -1 would mean the extra
        // is missing.
        assertEquals(2, shadowOf(options).resultIntent.getIntExtra("options", -1))
    }
}
