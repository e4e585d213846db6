/*
 * Runs AnalysisManager.shared against a BackendStub that each test starts and stops, turning its
 * callback API into a blocking call. The tests check how each kind maps a ratio and its QR
 * thresholds to a named RawResult, how quantities are scaled and bounded, and how a Test's matrix
 * and validated items feed the same rules.
 */
package com.solranor.bio_x

import com.solranor.bio_x.Processing.PhysicalItem
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test as JTest
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The analysis script's rules (res/raw/analysis_calculations) as AnalysisManager runs them. */
@RunWith(RobolectricTestRunner::class)
class AnalysisRulesTest {
    private lateinit var backend: BackendStub

    @Before fun setUp() { backend = TestSupport.startBackend() }
    @After fun tearDown() = backend.stop()

    /**
     * start receives the callback that stores the result; if waitFor returns with nothing stored,
     * result!! throws.
     */
    private fun wait(start: ((AnalysisResult) -> Unit) -> Unit): AnalysisResult {
        var result: AnalysisResult? = null
        start { result = it }
        TestSupport.waitFor { result != null }
        return result!!
    }

    /**
     * The ratio goes in twice, as the ratio argument and as a one-element array; p defaults to no
     * parameters for the kinds that need none.
     */
    private fun run(kind: String, qr: List<Double>, ratio: Double, p: Map<String, Any> = emptyMap()) =
        wait { AnalysisManager.shared.getAnalysisResult(kind, qr.toDoubleArray(), ratio, p, doubleArrayOf(ratio), it) }

    private fun named(kind: String, qr: List<Double>, ratio: Double) = run(kind, qr, ratio).rawResult.name

    /**
     * A ratio equal to a threshold falls in the class after it: with 0.8, 1.2, kind A already
     * names 0.8 positive, and G and H name 4.0 fourPositive but 3.9 threePositive. B, D and L run
     * the classes in the opposite order.
     */
    @JTest fun namedResultsByKind() {
        val two = listOf(0.8, 1.2); val three = listOf(0.5, 1.0, 1.5); val four = listOf(1.0, 2.0, 3.0, 4.0)
        assertEquals(listOf("negative", "positive", "positive"), listOf(0.5, 0.8, 1.3).map { named("A", two, it) })
        assertEquals(listOf("positive", "negative"), listOf(0.5, 0.9).map { named("B", two, it) })
        for (kind in listOf("C", "Z"))
            assertEquals(listOf("negative", "doubtful", "positive"), listOf(0.4, 0.8, 1.2).map { named(kind, two, it) })
        assertEquals(listOf("positive", "doubtful", "negative"), listOf(0.4, 0.8, 1.2).map { named("D", two, it) })
        assertEquals(listOf("negative", "doubtful", "positive", "veryPositive"),
            listOf(0.2, 0.5, 1.2, 2.0).map { named("K", three, it) })
        assertEquals(listOf("veryPositive", "positive", "doubtful", "negative"),
            listOf(0.2, 0.5, 1.2, 2.0).map { named("L", three, it) })
        for (kind in listOf("G", "H"))
            assertEquals(listOf("negative", "onePositive", "twoPositive", "threePositive", "fourPositive"),
                listOf(0.5, 1.0, 2.5, 3.9, 4.0).map { named(kind, four, it) })
        for (kind in listOf("I", "J"))
            assertEquals(listOf("tenFiveOrLess", "tenSix", "tenSeven", "tenEight", "tenNine"),
                listOf(0.5, 1.5, 2.0, 3.5, 9.0).map { named(kind, four, it) })
        for (kind in listOf("M", "N"))
            assertEquals(listOf("badValue", "mediumValue", "validValue"), listOf(0.5, 0.8, 1.2).map { named(kind, two, it) })
        assertEquals("visualScan", named("Q", emptyList(), 0.3))
    }

    @JTest fun quantitiesWithBoundsAndLogigram() {
        // quantity = ratio (or lA r² + lB r + lC) * D * C * u, here * 20
        val p = mapOf("m" to 0.5, "M" to 20.0, "D" to 1.0, "C" to 2.0, "u" to 10.0)
        assertEquals(AnalysisResult(RawResult.quantitativeScan, 10.0), run("E", emptyList(), 0.5, p))
        // 0.01 gives 0.01 * 20 = 0.2, under m = 0.5; for the same cases F below uses the names
        // minMore and maxLess.
        assertEquals(RawResult.lessMin, run("E", emptyList(), 0.01, p).rawResult)
        assertEquals(RawResult.moreMax, run("E", emptyList(), 2.0, p).rawResult)
        assertEquals(AnalysisResult(RawResult.quantitativeScan, 10.0), run("F", emptyList(), 0.5, p))
        assertEquals(RawResult.minMore, run("F", emptyList(), 0.01, p).rawResult)
        assertEquals(RawResult.maxLess, run("F", emptyList(), 2.0, p).rawResult)
        // R keeps 40 although it exceeds M = 20, so R applies no bounds.
        assertEquals(AnalysisResult(RawResult.quantitativeScan, 40.0), run("R", emptyList(), 2.0, p))
        val logigram = p + mapOf("lA" to 2.0, "lB" to 1.0, "lC" to 0.25)       // 2*0.25 + 0.5 + 0.25 = 1.25
        assertEquals(AnalysisResult(RawResult.quantitativeScan, 25.0), run("R", emptyList(), 0.5, logigram))
        // The logigram turns 0.5 into 25, above M, so E refuses what R accepted.
        assertEquals(RawResult.moreMax, run("E", emptyList(), 0.5, logigram).rawResult)
    }

    @JTest fun unknownKindIsUndefined() {
        // An unknown kind yields undefined with no value, even with a threshold given.
        assertEquals(AnalysisResult(RawResult.undefined, null), run("X", listOf(0.8), 1.0))
    }

    /**
     * Only the ratio matters to these rules; the other fields are empty or zero.
     */
    private fun item(ratio: Double) = PhysicalItem("", ratio, PicInfo(), PicInfo(), "", "", 0.0)

    /** analysisResult(test): the product matrix's kind and parameters, the QR set by sub-items, the last ratio. */
    @JTest fun analysisOfATestUsesItsMatrixAndQrSets() {
        val c = TestsManager.shared.newTest("1C102-0.5_1.0-2.0_3.0-X1", false, false)
        // Wraps analysisResult(test) the way run wraps getAnalysisResult.
        fun of(test: Test) = wait { AnalysisManager.shared.analysisResult(test, it) }
        assertEquals(RawResult.undefined, of(c).rawResult)                       // nothing validated yet
        c.validatedPhysicalItems.add(listOf(item(0.7)))
        assertEquals(RawResult.doubtful, of(c).rawResult)                        // kind C, set 0: 0.5, 1.0
        c.validatedPhysicalItems.add(listOf(item(1.2)))
        assertEquals(RawResult.positive, of(c).rawResult)                        // the last ratio decides
        c.validatedPhysicalItems[0] = listOf(item(0.7), item(0.7))
        assertEquals(RawResult.negative, of(c).rawResult)                        // two sub-items: set 1: 2.0, 3.0

        UserDefaults.standard.setInt(1, "matrixIndex[102]")                      // Milk: kind E, * 20, 0.5..20
        val e = TestsManager.shared.newTest("1C102-0.5_1.0-X2", false, false)
        e.validatedPhysicalItems.add(listOf(item(0.5)))
        assertEquals(AnalysisResult(RawResult.quantitativeScan, 10.0), of(e))
        // The entry is data, so the logigram variant is written back as a copied entry with a
        // copied item.
        val entry = e.productsEntry!!
        val milk = entry.itemInfos[1]
        // Setting logigramA switches the milk matrix from the plain ratio to the polynomial: 10
        // without it, 20 with it. A null logigramB adds nothing.
        val withLogigram = milk.copy(parameters = milk.parameters!!.copy(logigramA = 4.0, logigramB = null))
        e.productsEntry = entry.copy(itemInfos = mutableListOf(entry.itemInfos[0], withLogigram))
        assertEquals(AnalysisResult(RawResult.quantitativeScan, 20.0), of(e))    // 4 * 0.25 + 0 + 0
    }
}
