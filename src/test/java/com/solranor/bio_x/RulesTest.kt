/*
 * Checks the rules the screens rest on: QR parsing, how updatedStatusOfTest and nextReadyTest move
 * tests by the clock, HTML summaries, icon names, and the result built by publishedResult from
 * My.globals. `now` is read once per instance, and t() builds tests relative to it, so the time
 * offsets are exact against that snapshot. Cases replace TestsManager.shared.tests themselves and
 * use a fresh BackendStub each.
 */
package com.solranor.bio_x

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.solranor.bio_x.Extras.TestsFragmentIconView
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
import org.robolectric.RuntimeEnvironment

/** The published result and the rules the screens rest on: QR contents, status timing, next test, summaries, icons. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private lateinit var backend: BackendStub
    /**
     * JUnit makes a new instance for each case, so every case has its own `now`.
     */
    private val now = System.currentTimeMillis()

    @Before fun setUp() { backend = TestSupport.startBackend() }
    @After fun tearDown() = backend.stop()

    /**
     * The end defaults to `now` and the code to an item-101 A code; callers override either one.
     */
    private fun t(status: Status, end: Long = now, code: String = "1A101-0.8_1.2-20260101RU01") = makeTest(code, status, end)
    /**
     * Analysed results come wrapped in this span, while status summaries such as "Migrating" come
     * bare, as the checks at 363 to 365 show.
     */
    private fun span(s: String) = "<span style='font: -apple-system-body;'>$s</span>"

    /** An entry of the test's own making: scientific notation and separate migration tolerances. */
    private val scientific = ProductsEntry(901.0, 1, null, null, "Test 901", mutableListOf(ItemInfo(null, "E",
        Parameters(1000.0, 100000.0, 1.0, 1.0, 1.0, null, null, null), 1, null, true, null, "cfu", 10.0, 0.25, 1.0, null)),
        null, null, null, null, null)

    @Case fun extractQRInfoReadsGoodContentAndRefusesMalformed() {
        // Type digit, uppercase kind, three-digit item, then dash-separated parameter groups with
        // underscore-separated numbers, then a last group.
        val info = extractQRInfo("1A101-0.8_1.2-0.7_1.1-20261217AB12")!!
        assertEquals(Triple(1, "A", 101), Triple(info.type, info.kind, info.item))
        assertArrayEquals(arrayOf(doubleArrayOf(0.8, 1.2), doubleArrayOf(0.7, 1.1)), info.parameters)
        val single = extractQRInfo("2Y042-5-C")!!
        assertEquals(Triple(2, "Y", 42), Triple(single.type, single.kind, single.item))
        assertArrayEquals(arrayOf(doubleArrayOf(5.0)), single.parameters)
        // Each bad input differs from a good one in one way: empty, lowercase kind, two-digit
        // item, no parameter group, a trailing underscore, no last group, a trailing dash, a
        // prefix before the type, or an extra group.
        for (bad in listOf("", "1a101-0.8-C", "1A10-0.8-C", "1A101-C", "1A101-0.8_-C", "1A101-0.8", "1A101-0.8-C-",
                "https://links.example/1A101-0.8-C", "1A101-0.8-AB-CD"))
            // Passing `bad` as the message names the failing input.
            assertNull(bad, extractQRInfo(bad))
    }

    @Case fun updatedStatusOfTestFollowsTheClockAndQueues() {
        val tests = listOf(t(Status.waiting, -1), t(Status.migrating, now + 60_000), t(Status.migrating, now + 20_000),
            t(Status.migrating, now - 31_000), t(Status.analysed, now + 10_000),
            t(Status.analysed, now - 32_000).apply { analysisResult = AnalysisResult(RawResult.negative) })
        TestsManager.shared.tests = tests.toMutableList()
        // null means unchanged. Migrating 60 s ahead stays, 20 s ahead becomes ready, and 31 s
        // past becomes expired. An analysed test 10 s ahead stays, while one 32 s past with a
        // result becomes done.
        assertEquals(listOf(null, null, Status.ready, Status.expired, null, Status.done), tests.indices.map { TestsManager.shared.updatedStatusOfTest(it) })
        // Each status is changed on the Test object itself, not only returned.
        assertEquals(listOf(Status.waiting, Status.migrating, Status.ready, Status.expired, Status.analysed, Status.done), tests.map { it.status })
        assertTrue(TestSupport.waitFor { backend.calls().any { it.method == "done" && it.params["testID"] == tests[5].uuid &&
            (it.params["result"] as Map<*, *>)["result"] == "negative" } })
        // Exactly one "expired" call, for index 3: the ready and done moves do not send it.
        assertEquals(listOf(tests[3].uuid), backend.calls().filter { it.method == "expired" }.map { it.params["testID"] })
    }

    @Case fun nextReadyTestSkipsWaitingMarksExpiredAndTakesTheEarliest() {
        val tests = listOf(t(Status.waiting, -1), t(Status.migrating, now + 300_000), t(Status.ready, now + 100_000),
            t(Status.migrating, now - 40_000), t(Status.analysed, now + 50_000))
        TestsManager.shared.tests = tests.toMutableList()
        // The ready test is taken over the migrating one 300 s ahead, and the one 40 s past is
        // skipped because it has expired.
        assertSame(tests[2], TestsManager.shared.nextReadyTest())
        assertEquals(Status.expired, tests[3].status)
        // The expiry is also written back under "tests".
        assertEquals(Status.expired, UserDefaults.standard.tests("tests")[3].status)
        TestsManager.shared.tests = mutableListOf(tests[0], tests[4])
        // A waiting test and an analysed one offer nothing ready, so the result is null.
        assertNull(TestsManager.shared.nextReadyTest())
    }

    @Case fun summariesShowValuesNamedResultsAndFailureMarks() {
        // Set before building the summaries of item 102, which the milk code uses.
        UserDefaults.standard.setInt(1, "matrixIndex[102]")
        val milk = "1E102-0.5_20-20260101RU02"
        fun result(code: String, raw: RawResult, value: Double? = null, entry: ProductsEntry? = null) =
            t(Status.analysed, code = code).apply { analysisResult = AnalysisResult(raw, value); entry?.let { productsEntry = it } }.htmlDisplayedSummary
        // 12.345 is shown as 12.3, with the ±0.5 in a smaller grey span before the unit.
        assertEquals(span("12.3<span style='font-size: 75%; color: #AAA'> ±0.5 </span>mg/L"), result(milk, RawResult.quantitativeScan, 12.345))
        // The 0.5 is the first number of the code's "0.5_20" group.
        assertEquals(span("Below 0.5 mg/L"), result(milk, RawResult.lessMin))
        // With the scientific entry, 12345 is shown as 1.2*10^4 and its 100000 bound as 1.0*10^5
        // at 361.
        assertEquals(span("1.2*10<sup>4</sup> cfu"), result("1E901-1-X", RawResult.quantitativeScan, 12345.0, scientific))
        assertEquals(span("Above 1.0*10<sup>5</sup> cfu"), result("1E901-1-X", RawResult.moreMax, entry = scientific))
        assertEquals(span("Positive"), result("1A101-1-X", RawResult.positive))
        // Migrating and ready show one warning sign per failure; expired shows none, even with
        // two.
        assertEquals("Migrating\u26a0\ufe0f\u26a0\ufe0f", t(Status.migrating).apply { nbFailures = 2 }.htmlDisplayedSummary)
        assertEquals("Ready to scan\u26a0\ufe0f", t(Status.ready).apply { nbFailures = 1 }.htmlDisplayedSummary)
        assertEquals("Expired", t(Status.expired).apply { nbFailures = 2 }.htmlDisplayedSummary)
    }

    @Case fun iconNamesFollowStatusKindAndTolerances() {
        val noEntry = "1A999-1-X"
        fun icon(status: Status, raw: RawResult = RawResult.unknown, code: String = "1K103-1-X", entry: ProductsEntry? = null) =
            t(status, 90_000, code).apply { analysisResult = AnalysisResult(raw); entry?.let { productsEntry = it } }.rawIconName
        assertEquals("seen", icon(Status.waiting))
        assertEquals("migrating_90_30.0_30.0", icon(Status.migrating))
        // A ready test keeps the migrating form, and the scientific entry's tolerances replace the
        // default 30.0_30.0 with 60.0_15.0.
        assertEquals("migrating_90_60.0_15.0", icon(Status.ready, code = "1E901-1-X", entry = scientific))
        // Item 999 has no products entry, so fixed icon names replace the migrating form.
        assertEquals("icon_0000_aaaf_0000", icon(Status.migrating, code = noEntry))
        assertEquals("icon_0000_07ff_0000", icon(Status.ready, code = noEntry))
        assertEquals("icon_0c02_f802_c00f", icon(Status.analysed, RawResult.veryPositive))
        assertEquals("icon_f80f_f80f_f80f", icon(Status.done, RawResult.undefined, noEntry))
        assertEquals("icon_0000_07ff_0000", icon(Status.done, RawResult.lessMin))
        assertEquals("expired", icon(Status.expired))
        assertEquals("icon_0000_000f_0000", icon(Status.processing))
        // a test expired long ago: the expired mark shows (white) on the red disc
        val view = TestsFragmentIconView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        // An end 7000 s before now puts the test long past expiry.
        view.rawIcon = "migrating_${now / 1000 - 7000}_30.0_30.0"
        val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(128 * 128).also { bitmap.getPixels(it, 0, 128, 0, 0, 128, 128) }
        // A white mark has a green channel above 200, which the red disc lacks, so one opaque
        // pixel like that shows that the mark was drawn.
        assertTrue(pixels.any { Color.green(it) > 200 && Color.alpha(it) == 255 })
    }

    @Case fun publishedResultEvaluatesTheGlobalsExpressionsOnTheTest() {
        val test = t(Status.done).apply { targetID = "COW-1"; nbFailures = 2; analysisResult = AnalysisResult(RawResult.quantitativeScan, 12.5) }
        var published: Any? = null
        // The result arrives through the callback, possibly later, hence the wait.
        test.publishedResult { published = it }
        assertTrue(TestSupport.waitFor { published != null })
        // With the default globals, the map holds testID, the raw result's name, the value and
        // targetID.
        assertEquals(mapOf("testID" to test.uuid, "result" to "quantitativeScan", "value" to 12.5, "targetID" to "COW-1"), published)

        My.globals = My.globals.copy(publishedResult = mapOf("next" to ".nbFailures + 1", "broken" to ".comment.length"))
        published = null
        test.publishedResult { published = it }
        assertTrue(TestSupport.waitFor { published != null })
        // Each expression is evaluated on the test: ".nbFailures + 1" gives 2 + 1 = 3.0 as a
        // double, while ".comment.length" gives null and its key stays.
        assertEquals(mapOf("next" to 3.0, "broken" to null), published)

        My.globals = My.globals.copy(publishedResult = mapOf())
        test.publishedResult { published = it }
        // With an empty map, the test itself is passed back, already by the time the call returns,
        // since no wait precedes the check.
        assertSame(test, published)
    }
}
