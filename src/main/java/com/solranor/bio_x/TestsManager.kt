/*
 * Keeps the app's list of tests, newest first, and writes the whole list under the "tests" key in
 * UserDefaults after changes. A test is created from a scanned QR value and then moved between
 * waiting, migrating, ready, expired, analysed and done by timer checks and scan results.
 * Server-relevant changes are queued through ServerReply. Most methods find a test with
 * List.indexOf, so the passed Test must equal a stored one; otherwise they log a warning and
 * return null.
 */
package com.solranor.bio_x

import android.graphics.Bitmap

import com.solranor.bio_x.Processing.PhysicalItem
import com.solranor.bio_x.UserDefaults.UserDefaults

/**
 * Manages tests
 */
class TestsManager private constructor() {
    
    /**
     * Read once when shared is created; the mutators below change this list in memory and then
     * write the whole list back, so a change not followed by setTests stays unsaved.
     */
    var tests: MutableList<Test> = UserDefaults.standard.tests("tests")
    
    /**
     * Builds a lowercased localisation key from the product's targetKey, falling back to "TARGET"
     * when there is no test or productsEntry, e.g. "target_id". The five functions below follow
     * the same pattern with other suffixes, or with targetOwnerKey and "OWNER".
     */
    fun sectionTargetIDTitleKey(test: Test?): String {
        DWTrace("sectionTargetIDTitleKey [TestsManager]")
        return "${test?.productsEntry?.targetKey ?: "TARGET"}_ID".lowercase()
    }
    
    fun sectionTargetOwnersNameTitleKey(test: Test?): String {
        DWTrace("sectionTargetOwnersNameTitleKey [TestsManager]")
        return "${test?.productsEntry?.targetOwnerKey ?: "OWNER"}_S_NAME".lowercase()
    }
    
    fun sectionTargetOwnerIDTitleKey(test: Test?): String {
        DWTrace("sectionTargetOwnerIDTitleKey [TestsManager]")
        return "${test?.productsEntry?.targetOwnerKey ?: "OWNER"}_ID".lowercase()
    }
    
    fun sectionTargetIDPlaceholderKey(test: Test?): String {
        DWTrace("sectionTargetIDPlaceholderKey [TestsManager]")
        return "${test?.productsEntry?.targetKey ?: "TARGET"}_ID_OF_TEST".lowercase()
    }
    
    fun sectionTargetOwnersNamePlaceholderKey(test: Test?): String {
        DWTrace("sectionTargetOwnersNamePlaceholderKey [TestsManager]")
        return "${test?.productsEntry?.targetOwnerKey ?: "OWNER"}_S_NAME_OF_TEST".lowercase()
    }
    
    fun sectionTargetOwnerIDPlaceholderKey(test: Test?): String {
        DWTrace("sectionTargetOwnerIDPlaceholderKey [TestsManager]")
        return "${test?.productsEntry?.targetOwnerKey ?: "OWNER"}_ID_OF_TEST".lowercase()
    }
    
    /**
     * The test number counter is incremented and saved first, so every call uses up a number even
     * when the QR value does not parse.
     */
    fun newTest(scannedValue: String, isUniversal: Boolean, waiting: Boolean): Test {
        DWTrace("newTest [TestsManager]")
        val testNumber = UserDefaults.standard.int("number") + 1
        UserDefaults.standard.setInt(testNumber, "number")
        
        // A null qrInfo (text not in the expected form) falls back to item 0 for both the matrix
        // index key and the product lookup.
        val qrInfo = extractQRInfo(scannedValue)
        DWInfo("qrInfo = $qrInfo")
        
        // Per-item key, e.g. item 7 reads "matrixIndex[7]".
        var lastUsedMatrixIndex = UserDefaults.standard
            .int("matrixIndex[${qrInfo?.item ?: 0}]")
        DWInfo("lastUsedMatrixIndex = $lastUsedMatrixIndex")
        
        val productsTableEntry = ProductsManager.shared.productsEntry(qrInfo?.item ?: 0)
        DWInfo("productsTableEntry = $productsTableEntry")
        
        // -1 marks a test that is still waiting for its timer to start
        val migrationDuration = if (waiting) {
            -1L
        } else {
            val itemInfos = productsTableEntry?.itemInfos
            // A saved index past the end of the product's itemInfos is cleared and reset to 0, so
            // the get below stays in range; with no product entry nothing is reset.
            if (itemInfos != null && lastUsedMatrixIndex >= itemInfos.size) {
                DWWarning("matrixIndex reset to zero")
                UserDefaults.standard.removeObject("matrixIndex[${qrInfo?.item ?: 0}]")
                lastUsedMatrixIndex = 0
                DWInfo("lastUsedMatrixIndex reset to zero")
            }
            
            val migrationDurationValue = productsTableEntry?.itemInfos?.get(
                lastUsedMatrixIndex
            )?.migrationDuration ?: 10.0
            
            // Kind "Y" always uses 1.5 minutes; otherwise the item's migrationDuration in minutes
            // is used, or 10.0 when it is missing. Example: 10.0 × 60 × 1000 = 600000 ms added to
            // the current time.
            val migrationDurationMinutes = if (qrInfo?.kind == "Y") 1.5 else migrationDurationValue
            val migrationDurationMilliseconds = (migrationDurationMinutes * 60 * 1000).toLong()
            System.currentTimeMillis() + migrationDurationMilliseconds
        }
        
        val newTest = Test(
            status = if (waiting) Status.waiting else Status.migrating,
            endOfMigrationMilliStamp = migrationDuration,
            number = testNumber,
            matrixIndex = lastUsedMatrixIndex,
            qrInfo = qrInfo,
            productsEntry = productsTableEntry,
            latitude = UserDefaults.standard.float("latitude"),
            longitude = UserDefaults.standard.float("longitude"),
            location = UserDefaults.standard.string("location"),
            scannedValue = scannedValue,
            isUniversal = isUniversal
        )
        
        // Inserted at the front so the list stays newest first, then the whole list is saved.
        tests.add(0, newTest)
        UserDefaults.standard.setTests(tests, "tests")
        return newTest
    }
    
    fun indexOf(test: Test): Int? {
        DWTrace("indexOf [TestsManager]")
        val index = tests.indexOf(test)
        return if (index != -1) {
            index
        } else {
            DWWarning("unexpectedly can't find test")
            null
        }
    }
    
    /**
     * Compares now with a window of 30000 ms around endOfMigrationMilliStamp E: migrating becomes
     * ready after E − 30000, and ready becomes expired (or analysed becomes done) after E + 30000.
     * The checks run in order on the updated status, so a migrating test already past E + 30000
     * becomes ready, then expired, in one call. Returns null when nothing changed; the change is
     * only in memory until a caller such as indexesOfTestsNeedingTimerRefresh saves it.
     */
    fun updatedStatusOfTest(index: Int): Status? {
        DWTrace("updatedStatusOfTest [TestsManager]")
        val currentTime = System.currentTimeMillis()
        DWInfo("currentTime = $currentTime")
        
        val testAnalysisDuration = 30000L
        
        val readyTime = tests[index].endOfMigrationMilliStamp - testAnalysisDuration
        DWInfo("readyTime = $readyTime")
        
        val expirationTime = tests[index].endOfMigrationMilliStamp + testAnalysisDuration
        DWInfo("expirationTime = $expirationTime")
        
        var newStatus: Status? = null
        
        // Waiting tests (stamp -1) match none of these branches and stay unchanged.
        if (tests[index].status == Status.migrating && currentTime > readyTime) {
            DWInfo("status changing to ready")
            tests[index].status = Status.ready
            newStatus = Status.ready
        }
        
        if (tests[index].status == Status.ready && currentTime > expirationTime) {
            DWInfo("status changing to expired")
            ServerReply.addToQueue(
                action = ServerAction.expired,
                dictionary = mapOf("testID" to tests[index].uuid)
            )
            tests[index].status = Status.expired
            newStatus = Status.expired
        }
        
        if (tests[index].status == Status.analysed && currentTime > expirationTime) {
            DWInfo("status changing to done")
            // The done action is queued from inside publishedResult's callback, using the result
            // it passes.
            tests[index].publishedResult { result ->
                ServerReply.addToQueue(
                    action = ServerAction.done,
                    dictionary = mapOf("testID" to tests[index].uuid, "result" to result)
                )
            }
            tests[index].status = Status.done
            newStatus = Status.done
        }
        
        return newStatus
    }
    
    /**
     * Same status update as updatedStatusOfTest, but the test is found by equality; nothing is
     * saved here.
     */
    fun updatedStatusOf(test: Test): Status? {
        DWTrace("updatedStatusOf [TestsManager]")
        val index = tests.indexOf(test)
        return if (index != -1) {
            updatedStatusOfTest(index)
        } else {
            DWWarning("unexpectedly can't find test")
            null
        }
    }
    
    /**
     * Replaces the stored element with the passed test and saves, returning its index.
     */
    fun indexForUpdated(test: Test): Int? {
        DWTrace("indexForUpdated [TestsManager]")
        val index = tests.indexOf(test)
        return if (index != -1) {
            tests[index] = test
            UserDefaults.standard.setTests(tests, "tests")
            index
        } else {
            DWWarning("unexpectedly can't find test")
            null
        }
    }
    
    fun indexForStartingTimer(test: Test): Int? {
        DWTrace("indexForStartingTimer [TestsManager]")
        val index = tests.indexOf(test)
        return if (index != -1) {
            tests[index].status = Status.migrating
            // Starts a fixed 10-minute timer (600000 ms) from now, instead of the product's
            // migrationDuration used in newTest.
            tests[index].endOfMigrationMilliStamp = System.currentTimeMillis() + (1000 * 60 * 10) // 10 min
            UserDefaults.standard.setTests(tests, "tests")
            index
        } else {
            DWWarning("unexpectedly can't find test")
            null
        }
    }
    
    fun indexForInvalidScan(test: Test): Int? {
        DWTrace("indexForInvalidScan [TestsManager]")
        val index = tests.indexOf(test)
        return if (index != -1) {
            // Puts the test back to migrating and saves; endOfMigrationMilliStamp is left
            // unchanged.
            tests[index].status = Status.migrating
            UserDefaults.standard.setTests(tests, "tests")
            index
        } else {
            DWWarning("unexpectedly can't find test")
            null
        }
    }
    
    /**
     * Appends physicalItems as one more group to the test's validatedPhysicalItems, then asks
     * AnalysisManager for a result. callback receives the index only after that result has been
     * stored, the test marked analysed and saved, and the result action queued. When the test is
     * not found, callback receives null at once.
     */
    fun indexForValidScan(
        test: Test,
        physicalItems: List<PhysicalItem>,
        callback: (Int?) -> Unit
    ) {
        DWTrace("indexForValidScan [TestsManager]")
        val index = tests.indexOf(test)
        if (index != -1) {
            tests[index].validatedPhysicalItems.add(physicalItems)
            
            AnalysisManager.shared.analysisResult(tests[index]) { result ->
                tests[index].analysisResult = result
                tests[index].status = Status.analysed
                UserDefaults.standard.setTests(tests, "tests")
                
                // Queued from publishedResult's callback, using the uuid of the passed test.
                tests[index].publishedResult { publishedResult ->
                    ServerReply.addToQueue(
                        action = ServerAction.result,
                        dictionary = mapOf(
                            "testID" to test.uuid,
                            "result" to publishedResult
                        )
                    )
                }
                callback(index)
            }
        } else {
            DWWarning("unexpectedly can't find test")
            callback(null)
        }
    }
    
    /**
     * Runs updatedStatusOfTest on every test, collects the indexes whose status changed, and saves
     * the list once if any did.
     */
    fun indexesOfTestsNeedingTimerRefresh(): List<Int> {
        DWTrace("indexesOfTestsNeedingTimerRefresh [TestsManager]")
        var needsUpdate = false
        val result = mutableListOf<Int>()
        
        tests.forEachIndexed { index, _ ->
            val statusThen = updatedStatusOfTest(index)
            if (statusThen != null) {
                result.add(index)
                needsUpdate = true
            }
        }
        
        if (needsUpdate) {
            DWInfo("updating...")
            UserDefaults.standard.setTests(tests, "tests")
        }
        
        return result
    }
    
    /**
     * Replaces the stored test, saves, and queues the test's current picture for the server;
     * returns the index.
     */
    fun indexForPictured(test: Test, image: Bitmap): Int? {
        DWTrace()
        val index = tests.indexOf(test)
        return if (index != -1) {
            tests[index] = test
            UserDefaults.standard.setTests(tests, "tests")
            if (test.status == Status.processing) {
            }
            ServerReply.addToQueue(
                action = ServerAction.picture,
                dictionary = mapOf(
                    "testID" to test.uuid,
                    "picture" to test.picture
                )
            )
            index
        } else {
            DWWarning("unexpectedly can't find test")
            null
        }
    }
    
    /**
     * Queues a delete action, and for learning tests removes the first matching scannedValue from
     * the "history" string array. It then removes the test and saves; the returned index is where
     * the test was before removal.
     */
    fun indexForDeleted(test: Test): Int? {
        DWTrace("indexForDeleted [TestsManager]")
        val index = tests.indexOf(test)
        return if (index != -1) {
            val testToRemove = tests[index]
            ServerReply.addToQueue(
                action = ServerAction.delete,
                dictionary = mapOf("testID" to testToRemove.uuid)
            )
            
            if (testToRemove.isALearningTest()) {
                val history = UserDefaults.standard.stringArray("history")
                DWInfo("history (before) = $history")
                val historyIndex = history.indexOf(testToRemove.scannedValue)
                if (historyIndex != -1) {
                    history.removeAt(historyIndex)
                    DWInfo("history (after) = $history")
                    UserDefaults.standard.setStringArray(history, "history")
                }
            } else {
                DWWarning("unexpectedly can't find test in history")
            }
            
            tests.removeAt(index)
            UserDefaults.standard.setTests(tests, "tests")
            index
        } else {
            DWWarning("unexpectedly can't find test")
            null
        }
    }
    
    fun testAtIndex(index: Int): Test {
        DWTrace("testAtIndex [TestsManager]")
        return tests[index]
    }
    
    /**
     * Both overloads return the first match in list order, which is newest first, or null when
     * none match.
     */
    fun existingTest(scannedValue: String): Test? {
        DWTrace("existingTest [TestsManager]")
        return tests.firstOrNull { it.scannedValue == scannedValue }
    }
    
    fun existingTest(endOfMigrationMilliStamp: Long): Test? {
        DWTrace("existingTest [TestsManager]")
        return tests.firstOrNull { it.endOfMigrationMilliStamp == endOfMigrationMilliStamp }
    }
    
    /**
     * Among migrating and ready tests whose E + 30000 ms has not passed, picks the one with the
     * smallest endOfMigrationMilliStamp; on a tie the earlier one in the list wins because the
     * comparison is strict. Example: unexpired stamps 5000 and 3000 give the 3000 test. Returns
     * null when there is no candidate.
     */
    fun nextReadyTest(): Test? {
        DWTrace("nextReadyTest [TestsManager]")
        var result: Test? = null
        var earliest: Long? = null
        
        val currentTime = System.currentTimeMillis()
        DWInfo("currentTime = $currentTime")
        
        for (testIndex in tests.indices) {
            DWInfo("checking = ${tests[testIndex]}")
            if (tests[testIndex].status == Status.migrating || tests[testIndex].status == Status.ready) {
                val testAnalysisDuration = 30000L
                val expirationTime = tests[testIndex].endOfMigrationMilliStamp + testAnalysisDuration
                DWInfo("expirationTime = $expirationTime")
                
                if (currentTime < expirationTime) {
                    if (earliest != null) {
                        if (tests[testIndex].endOfMigrationMilliStamp < earliest) {
                            earliest = tests[testIndex].endOfMigrationMilliStamp
                            DWInfo("younger found at $earliest")
                            result = tests[testIndex]
                        } else {
                            DWInfo("older found")
                        }
                    } else {
                        earliest = tests[testIndex].endOfMigrationMilliStamp
                        DWInfo("first found at ${tests[testIndex].endOfMigrationMilliStamp}")
                        result = tests[testIndex]
                    }
                } else {
                    // Tests past their window are marked expired and saved through
                    // indexForUpdated; this path queues no ServerReply action.
                    tests[testIndex].status = Status.expired
                    val index = indexForUpdated(tests[testIndex])
                    DWInfo("ignoring newly expired test at index $index")
                }
            } else {
                DWInfo("not migrating")
            }
        }
        return result
    }
    
    val noTests: Boolean
        get() {
            DWTrace("noTests [TestsManager]")
            return tests.isEmpty()
        }
    
    val testsCount: Int
        get() {
            DWTrace("testsCount [TestsManager]")
            return tests.size
        }
    
    fun forEach(completion: (Test) -> Unit) {
        DWTrace("forEach [TestsManager]")
        tests.forEach(completion)
    }
    
    /**
     * Replaces the in-memory list with the stored one, dropping any changes not yet saved.
     */
    fun reload() {
        DWTrace("reload [TestsManager]")
        tests = UserDefaults.standard.tests("tests")
    }
    
    /**
     * Tests without qrInfo get it re-parsed from scannedValue, together with their productsEntry,
     * and tests left in processing are returned to migrating. Saves once, only if something
     * changed.
     */
    fun checkIntegrity() {
        DWTrace("checkIntegrity [TestsManager]")
        var needsUpdate = false
        
        tests.indices.forEach { i ->
            if (tests[i].qrInfo == null) {
                DWInfo("creating qrInfo (from dummy tests !)")
                val qrInfo = extractQRInfo(tests[i].scannedValue)
                tests[i].qrInfo = qrInfo
                tests[i].productsEntry = ProductsManager.shared.productsEntry(qrInfo?.item ?: 0)
                needsUpdate = true
            }
        }
        
        tests.indices.forEach { i ->
            if (tests[i].status == Status.processing) {
                DWInfo("restoring test ${tests[i].displayName} after crash while processing")
                tests[i].status = Status.migrating
                needsUpdate = true
            }
        }
        
        if (needsUpdate) {
            DWInfo("updating...")
            UserDefaults.standard.setTests(tests, "tests")
        }
    }
    
    companion object {
        private const val TAG = "TestsManager"
        /**
         * Single instance; its tests list is loaded from UserDefaults when this is first accessed.
         */
        val shared = TestsManager()
    }
}
