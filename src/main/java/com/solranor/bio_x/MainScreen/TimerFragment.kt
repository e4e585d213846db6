/*
 * Shows one test at a time, with its status summary, icon and a name line, and lets the user
 * start, scan, update or delete tests. Data reaches the screen through foundQR, results of child
 * activities in onActivityResult, and three local broadcasts; each path updates the shared
 * currentTest and then calls handleTimerDisplayUpdate, which writes into the view binding. The
 * binding exists only between onCreateView and onDestroyView, and the receiver is registered in
 * onResume and unregistered in onPause, so broadcast handlers run only while the view exists.
 * onAttach requires the host context to implement UNUserNotificationCenter, and this fragment uses
 * it to prepare or reschedule notifications.
 */
package com.solranor.bio_x.MainScreen

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solranor.bio_x.Action
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.DWWarning
import com.solranor.bio_x.Extras.vibrate
import com.solranor.bio_x.My
import com.solranor.bio_x.Processing.PhysicalItem
import com.solranor.bio_x.Processing.createBitmapFromImage
import com.solranor.bio_x.ProductsManager
import com.solranor.bio_x.QRInfo
import com.solranor.bio_x.R
import com.solranor.bio_x.ServerAction
import com.solranor.bio_x.ServerReply
import com.solranor.bio_x.Status
import com.solranor.bio_x.Test
import com.solranor.bio_x.TestsManager
import com.solranor.bio_x.UNUserNotificationCenter
import com.solranor.bio_x.databinding.TimerFragmentBinding

class TimerFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; code that can run after the view is gone
     * (delayed callbacks, display updates) goes through _binding?. instead of binding.
     */
    private var _binding: TimerFragmentBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Holds the host context cast in onAttach; null until the fragment is attached.
     */
    private var userNotificationCenter: UNUserNotificationCenter? = null
    /**
     * The test the screen currently shows; the detail button, the Action.scan and Action.delete
     * results and the timerRefreshNeeded broadcast all act on it.
     */
    private var currentTest: Test? = null

    private enum class TimerAction(val duration: Double = 0.0) {
        reset,
        restart
    }

    /**
     * With a test, fills the status label, icon and description from it; with null, clears the
     * labels and shows the "waiting" icon. Every write uses _binding?., so a call after the view
     * is destroyed changes nothing.
     */
    private fun handleTimerDisplayUpdate(action: TimerAction, duration: Double, test: Test?) {
        DWTrace("handleTimerDisplayUpdate [TimerFragment]")
        if (test != null) {
            _binding?.statusLabel?.text = test.attributedDisplayedSummary
            _binding?.testFragmentIconView?.rawIcon = test.rawIconName
        } else {
            _binding?.statusLabel?.text = ""
            _binding?.testFragmentIconView?.rawIcon = "waiting"
        }
        // the item number is only shown when several products exist
        val qrInfo: QRInfo? =
            if (ProductsManager.shared.productsEntries.size > 1) test?.qrInfo else null
        // If the title were "Item {{item}}" and qrInfo.item were 3, itemOn would be "Item 3"; with
        // one product entry or no test, qrInfo is null and itemOn is empty.
        val itemOn =
            if (qrInfo != null) My.globals.title.replace(
                "{{item}}",
                qrInfo.item.toString()
            ) else ""
        // The description puts the test name on the first line and itemOn on the second, so with a
        // single product the second line is blank.
        if (test != null) _binding?.descriptionLabel?.text =
            "${test.displayName}\n${itemOn}" else _binding?.descriptionLabel?.text = ""
    }

    /**
     * Uses the given test, or asks TestsManager for the next ready one, and turns its end stamp
     * into minutes left: an end 90,000 ms away gives 90000 / 1000 / 60 = 1.5. The value goes
     * negative once the end stamp has passed.
     */
    private fun handleNextTestTimer(nextTest: Test? = null) {
        DWTrace()
        val nextReadyTest = nextTest ?: TestsManager.shared.nextReadyTest()
        if (nextReadyTest != null) {
            val duration =
                (nextReadyTest.endOfMigrationMilliStamp - System.currentTimeMillis()) / 1000.0 / 60.0
            DWInfo("duration = ${duration}")
            handleTimerDisplayUpdate(TimerAction.restart, duration, nextReadyTest)
        } else {
            DWInfo("no migrating tests")
            handleTimerDisplayUpdate(TimerAction.reset, 0.0, null)
        }
    }

    /**
     * Only the first scanned item is used; an empty list only logs a warning. The index arrives
     * through a callback, and only then are currentTest, the labels and every test's notification
     * updated.
     */
    private fun gotValidScan(physicalItems: MutableList<PhysicalItem>) {
        DWTrace("gotValidScan [TimerFragment]")
        DWInfo("physicalItems = ${physicalItems}")
        if (physicalItems.size > 0) {
            DWInfo("first, as only handle mono tigette (actually)")
            val physicalItem = physicalItems[0]
            val existingTest = TestsManager.shared.existingTest(physicalItem.scannedValue)
            if (existingTest != null) {
                TestsManager.shared.indexForValidScan(existingTest, physicalItems) { index ->
                    if (index != null) {
                        currentTest = TestsManager.shared.testAtIndex(index)
                        currentTest?.let { test ->
                            binding.statusLabel.text = test.attributedDisplayedSummary
                        }
                        handleTimerDisplayUpdate(TimerAction.restart, 0.0, currentTest)
                        userNotificationCenter?.rescheduleNotificationForAllTests()
                    } else {
                        DWWarning("unexpectedly can't get index")
                    }
                }
            } else {
                DWWarning("unexpectedly can't find test")
            }
        } else {
            DWWarning("multi-tigette not handled (yet)")
        }
    }

    /**
     * Unlike the valid path, the index comes back at once, the label shows the HTML summary rather
     * than the attributed one, and notifications are not rescheduled.
     */
    private fun gotInvalidScan(physicalItems: MutableList<PhysicalItem>) {
        DWTrace("gotInvalidScan [TimerFragment]")
        DWInfo("physicalItems = ${physicalItems}")
        if (physicalItems.size > 0) {
            DWInfo("first, as only handle mono tigette (actually)")
            val physicalItem = physicalItems[0]
            val existingTest = TestsManager.shared.existingTest(physicalItem.scannedValue)
            if (existingTest != null) {
                val index = TestsManager.shared.indexForInvalidScan(existingTest)
                if (index != null) {
                    currentTest = TestsManager.shared.testAtIndex(index)
                    currentTest?.let { test -> binding.statusLabel.text = test.htmlDisplayedSummary }
                } else {
                    DWWarning("unexpectedly can't get index")
                }
            } else {
                DWWarning("unexpectedly can't find test")
            }
        } else {
            DWWarning("multi-tigette not handled (yet)")
        }
    }

    /**
     * Handles three action strings sent through LocalBroadcastManager; any other action falls
     * through the when without effect.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "timerRefreshNeeded" -> {
                    // Asks TestsManager for a fresh status of currentTest; when it returns null
                    // the labels are left as they were, and with no current test the status label
                    // is cleared.
                    DWTrace("broadcastReceiver > timerRefreshNeeded [TimerFragment]")
                    currentTest?.let { test ->
                        val status = TestsManager.shared.updatedStatusOf(test)
                        if (status != null) {
                            currentTest?.status = status
                            binding.let {
                                it.testFragmentIconView.rawIcon =
                                    currentTest?.rawIconName ?: "waiting"
                                it.statusLabel.text = test.attributedDisplayedSummary
                            }
                        }
                    } ?: run {
                        binding.statusLabel.text = ""
                    }
                    // Forces the icon view to redraw even when neither rawIcon nor the status
                    // changed.
                    binding.testFragmentIconView.invalidate()
                }
                "gotScanToValidate" -> {
                    // The "physicalItem" extra holds the JSON of one PhysicalItem; its image and
                    // HTML preview are shown in a dialog, and the user's choice routes the item to
                    // gotInvalidScan (cancel) or gotValidScan (validate).
                    DWTrace("broadcastReceiver > gotScanToValidate [TimerFragment]")
                    intent.extras?.let { bundle ->
                        val physicalItemsString = bundle.getString("physicalItem")
                        physicalItemsString?.let { itemJSON ->
                            Log.e("onReceive", itemJSON)
                            val physicalItem = gson.fromJson(itemJSON, PhysicalItem::class.java)
                            val dialogView =
                                layoutInflater.inflate(R.layout.scan_to_validate_view, null)
                            val imageview = dialogView.findViewById<ImageView>(R.id.image_view)
                            imageview.setImageBitmap(createBitmapFromImage(physicalItem.image))
                            val webview = dialogView.findViewById<WebView>(R.id.web_view)
                            webview.loadData(physicalItem.preview, "text/html", "utf-8")
                            // A non-cancelable dialog cannot be dismissed with back or an outside
                            // tap, so it closes only through one of the two buttons, which dismiss
                            // it before handling the scan.
                            val alert = AlertDialog.Builder(activity).setCancelable(false).create()
                            alert.setView(dialogView)
                            val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)
                            cancelButton.setOnClickListener {
                                alert.dismiss()
                                gotInvalidScan(physicalItems = mutableListOf(physicalItem))
                            }
                            val validateButton = dialogView.findViewById<Button>(R.id.validate_button)
                            validateButton.setOnClickListener {
                                alert.dismiss()
                                gotValidScan(physicalItems = mutableListOf(physicalItem))
                            }
                            alert.show()
                        }
                        // Logs only when extras exist but lack the string; when the intent carries
                        // no extras, nothing is logged.
                        physicalItemsString ?: run { DWWarning("unexpectedly can't get physicalItems") }
                    }
                }
                "nextTestTimerWanted" -> {
                    DWInfo("nextTestTimerWanted")
                    // currentTest is replaced even when no test is ready, in which case the
                    // display resets to the waiting state.
                    currentTest = TestsManager.shared.nextReadyTest()
                    handleNextTestTimer(currentTest)
                }
            }
        }
    }

    /**
     * A host that does not implement UNUserNotificationCenter makes attaching fail with a
     * RuntimeException naming that context.
     */
    override fun onAttach(context: Context) {
        DWTrace("onAttach [TimerFragment]")
        super.onAttach(context)
        try {
            userNotificationCenter = context as UNUserNotificationCenter
        } catch (e: ClassCastException) {
            throw RuntimeException(context.toString() + " must implement UNUserNotificationCenter")
        }
    }


    /**
     * A scanned value that matches an existing test vibrates with an "already processed" message
     * and shows that test, with minutes left only while it is migrating. An unknown value creates
     * a test, prepares its notification, queues a start action for the server and opens the detail
     * view 1.5 s later.
     */
    fun foundQR(scannedValue: String, isUniversal: Boolean) {
        DWTrace("foundQR [TimerFragment]")
        val existingTest = TestsManager.shared.existingTest(scannedValue)
        if (existingTest != null) {
            currentTest = existingTest
            val message = getString(R.string.already_processed_test)
            vibrate(requireContext(), message)
            // currentTest was assigned the non-null existingTest just above, so the assertion
            // holds here.
            if (currentTest!!.status == Status.migrating) {
                val duration =
                    (currentTest!!.endOfMigrationMilliStamp - System.currentTimeMillis()) / 1000.0 / 60.0
                handleTimerDisplayUpdate(TimerAction.restart, duration, currentTest)
            } else {
                handleTimerDisplayUpdate(TimerAction.restart, 0.0, currentTest)
            }
        } else {
            val newTest = TestsManager.shared.newTest(
                scannedValue,
                isUniversal = isUniversal,
                waiting = false
            )
            currentTest = newTest
            userNotificationCenter?.prepareNotificationFor(test = newTest)
            val duration =
                (newTest.endOfMigrationMilliStamp - System.currentTimeMillis()) / 1000.0 / 60.0
            DWInfo("duration = ${duration}")
            handleTimerDisplayUpdate(TimerAction.restart, duration, newTest)
            // The server action carries the new test's uuid and its scanned value under the keys
            // the queue entry uses.
            ServerReply.addToQueue(
                ServerAction.start,
                mapOf("testID" to newTest.uuid, "qrCode" to newTest.scannedValue)
            )
            // open the detail view after a short delay
            Handler().postDelayed({
                DWInfo("Time to show detail")
                // The view may be gone by then, if the user has left this screen.
                _binding?.detailButton?.performClick()
            }, 1500)
        }
    }

    /**
     * Informs TestsManager of the changed test (the returned index is not used here), makes it
     * current and redraws it with its minutes left.
     */
    fun update(test: Test) {
        DWTrace("update [TimerFragment]")
        TestsManager.shared.indexForUpdated(test)
        currentTest = test
        val duration = (test.endOfMigrationMilliStamp - System.currentTimeMillis()) / 1000.0 / 60.0
        DWInfo("duration = ${duration}")
        handleTimerDisplayUpdate(TimerAction.restart, duration, test)
    }

    /**
     * A ready test goes straight to the camera; any other status first asks for confirmation,
     * where Scan proceeds anyway and Cancel does nothing.
     */
    fun scan(test: Test) {
        DWTrace("scan [TimerFragment]")
        if (test.status == Status.ready) {
            takePicture(test)
        } else {
            val alertBuilder = AlertDialog.Builder(requireActivity())
            alertBuilder.setTitle(getString(R.string.test_not_ready))
            alertBuilder.setMessage(getString(R.string.test_not_ready_explained))
            alertBuilder.setPositiveButton(R.string.scan) { _, _ ->
                takePicture(test)
            }
            alertBuilder.setNegativeButton(R.string.user_cancel) { _, _ -> }
            val alertDialog: AlertDialog = alertBuilder.create()
            // Only outside taps are blocked; the back key can still close this dialog.
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }
    }

    /**
     * Resets the display to the waiting state and reschedules notifications for all tests after
     * TestsManager has handled the removal.
     */
    fun delete(test: Test) {
        DWTrace("delete [TimerFragment]")
        TestsManager.shared.indexForDeleted(test)
        handleTimerDisplayUpdate(TimerAction.reset, 0.0, null)
        userNotificationCenter?.rescheduleNotificationForAllTests()
    }


    /**
     * The test travels as JSON in the "test" extra, and the outcome comes back through
     * onActivityResult under REQUEST_DETAIL.
     */
    fun takePicture(test: Test) {
        DWTrace("takePicture [TimerFragment]")
        val intent = Intent(activity, SearchQrActivity::class.java)
        val testString = gson.toJson(test)
        intent.putExtra("test", testString)
        startActivityForResult(intent, TestsFragment.REQUEST_DETAIL)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        DWTrace("onActivityResult [TimerFragment]")
        // Only a successful result carrying data is handled, and the action name must be present
        // in the extras.
        if (resultCode == Activity.RESULT_OK && data != null) {
            data.extras?.let { bundle ->
                bundle.getString("action")?.let { string ->
                    when (Action.valueOf(string)) {
                        // These two actions need no change on this screen.
                        Action.none,
                        Action.startTimer -> {
                        }
                        // Same minutes computation as elsewhere, only dividing by 60 before 1000;
                        // the returned test becomes current and gets its notification.
                        Action.insert -> {
                            bundle.getString("test")?.let { json ->
                                val newTest = gson.fromJson(json, Test::class.java)
                                currentTest = newTest
                                userNotificationCenter?.prepareNotificationFor(test = newTest)
                                val duration =
                                    ((newTest.endOfMigrationMilliStamp - System.currentTimeMillis()).toDouble()) / 60 / 1000
                                handleTimerDisplayUpdate(TimerAction.restart, duration, newTest)
                            }
                        }
                        Action.foundQR -> {
                            bundle.getString("scannedValue")?.let { scannedValue ->
                                val isUniversal =
                                    bundle.getBoolean("isUniversal")
                                foundQR(scannedValue, isUniversal)
                            }
                        }
                        Action.update -> {
                            bundle.getString("test")?.let { json ->
                                val test = gson.fromJson(json, Test::class.java)
                                update(test)
                            }
                        }
                        // Scan and delete act on currentTest, not on a test from the result; with
                        // no current test they do nothing.
                        Action.scan -> {
                            currentTest?.let { test ->
                                scan(test)
                            }
                        }
                        Action.delete -> {
                            currentTest?.let { test ->
                                delete(test)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        DWTrace("onCreateView [TimerFragment]")
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = TimerFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        DWTrace("onViewCreated [TimerFragment]")
        super.onViewCreated(view, savedInstanceState)
        // Keeps the display awake for as long as this view is attached to the window.
        view.keepScreenOn = true
        currentTest = TestsManager.shared.nextReadyTest()
        handleNextTestTimer(currentTest)
        // Runs after handleNextTestTimer, so it blanks the summary that call just wrote while
        // leaving the icon and description.
        binding.statusLabel.text = ""
        // Opens the detail activity for currentTest; foundQR also triggers this listener through
        // performClick after a delay.
        binding.detailButton.setOnClickListener {
            DWTrace()
            currentTest?.let { test ->
                val intent = Intent(activity, TestDetailActivity::class.java)
                val testString = gson.toJson(test)
                intent.putExtra("test", testString)
                startActivityForResult(intent, TestsFragment.REQUEST_DETAIL)
            } ?: run {
                DWInfo("but no (more) test currently migrating")
            }
        }
        // Unlike takePicture, this launch sends no "test" extra.
        binding.startButton.setOnClickListener {
            DWTrace()
            val intent = Intent(activity, SearchQrActivity::class.java)
            startActivityForResult(intent, TestsFragment.REQUEST_DETAIL)
        }
    }

    override fun onResume() {
        DWTrace("onResume [TimerFragment]")
        super.onResume()
        // Redraws the icon on every resume, before broadcasts can deliver newer state.
        binding.testFragmentIconView.invalidate()
        val timerFragmentFilter = IntentFilter()
        timerFragmentFilter.addAction("timerRefreshNeeded")
        timerFragmentFilter.addAction("gotScanToValidate")
        timerFragmentFilter.addAction("nextTestTimerWanted")
        // Paired with the unregister in onPause; registering again without it would deliver each
        // broadcast twice.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(broadcastReceiver, timerFragmentFilter)
    }

    override fun onPause() {
        DWTrace("onPause [TimerFragment]")
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(broadcastReceiver)
        super.onPause()
    }

    override fun onDestroyView() {
        DWTrace("onDestroyView [TimerFragment]")
        super.onDestroyView()
        // Cleared after super so that later _binding?. updates become no-ops, while any use of
        // binding would throw.
        _binding = null
    }

    companion object {
        private const val TAG = "TimerFragment"
    }
}
