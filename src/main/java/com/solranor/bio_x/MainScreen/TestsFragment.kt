/*
 * Shows the user's tests in a list backed by TestsManager.shared and keeps that list in step with
 * events from elsewhere in the app. While the fragment is resumed, a local broadcast receiver
 * refreshes timer rows and redraws migrating icons. It also turns a scanned item into a
 * validate-or-cancel dialog whose answer goes to gotValidScan or gotInvalidScan. Results from
 * SearchQrActivity, started by takePicture, come back through onActivityResult as a JSON test plus
 * an Action name. Each change asks TestsManager for the affected row index before notifying the
 * adapter, and the host activity must implement UNUserNotificationCenter so notifications can be
 * rescheduled.
 */
package com.solranor.bio_x.MainScreen

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solranor.bio_x.Action
import com.solranor.bio_x.AppDelegate
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.DWWarning
import com.solranor.bio_x.Extras.TestsFragmentIconView
import com.solranor.bio_x.Processing.PhysicalItem
import com.solranor.bio_x.Processing.createBitmapFromImage
import com.solranor.bio_x.R
import com.solranor.bio_x.Status
import com.solranor.bio_x.Test
import com.solranor.bio_x.TestsManager
import com.solranor.bio_x.UNUserNotificationCenter
import com.solranor.bio_x.databinding.TestsFragmentBinding
import com.google.gson.Gson

/**
 * A single Gson instance, shared within the module, turns Test and PhysicalItem objects into the
 * JSON strings carried in intent and broadcast extras, and back again.
 */
internal val gson = Gson()

class TestsFragment : Fragment() {
    private var _binding: TestsFragmentBinding? = null
    // Valid only between onCreateView and onDestroyView; reading it outside that window throws,
    // because _binding is null there.
    private val binding get() = _binding!!
    private var recyclerView: RecyclerView? = null
    private var itemAdapter: ItemAdapter? = null
    private var messageCell: LinearLayout? = null

    private var userNotificationCenter: UNUserNotificationCenter? = null

    // Handles the two actions added to the filter in onResume; it receives nothing while the
    // fragment is paused.
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "timerRefreshNeeded" -> {
                    Log.e("broadcastReceiver", "timerRefreshNeeded")
                    // TestsManager decides which rows show a timer that needs redrawing; each
                    // returned index is rebound by the adapter.
                    val indexes = TestsManager.shared.indexesOfTestsNeedingTimerRefresh()
                    DWInfo("indexesOfTestsNeedingTimerRefresh = $indexes")
                    for (i in indexes)
                        itemAdapter?.notifyItemChanged(i)
                    val recyclerView = recyclerView
                    if (recyclerView != null) {
                        val layoutManager = recyclerView.layoutManager
                        if (layoutManager != null) {
                            // findViewByPosition returns null for rows that are not laid out, so
                            // only rows currently on screen are inspected. With itemCount 0 the
                            // guard skips the loop entirely.
                            val itemCount = layoutManager.itemCount
                            DWInfo("itemCount = $itemCount")
                            if (itemCount > 0) {
                                for (i in 0..itemCount - 1) {
                                    val view = recyclerView.layoutManager?.findViewByPosition(i)
                                    if (view is LinearLayout) {
                                        for (j in 0..view.childCount - 1) {
                                            val childView = view.getChildAt(j)
                                            if (childView is TestsFragmentIconView) {
                                                // Only icons whose rawIcon starts with "migrating_"
                                                // are invalidated so they redraw. Other icons are
                                                // left alone because the notifyItemChanged calls
                                                // above already cover the rows that need them.
                                                if (childView.rawIcon.startsWith("migrating_")) {
                                                    DWInfo("is migrating")
                                                    childView.invalidate()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                "gotScanToValidate" -> {
                    Log.e("broadcastReceiver", "gotScanToValidate") // Will be printed when a scan is acquired to be validate
                    val gotScanToValidateInfo = intent.extras
                    if (gotScanToValidateInfo != null) {
                        val physicalItemRaw = gotScanToValidateInfo.getString("physicalItem")
                        if (physicalItemRaw != null) {
                            Log.e("onReceive", physicalItemRaw)
                            // The extra holds a PhysicalItem serialized as JSON; malformed JSON
                            // makes Gson throw here, inside onReceive.
                            val physicalItem = gson.fromJson(physicalItemRaw, PhysicalItem::class.java)
                            // Inflated without a parent because the view becomes the dialog's
                            // content below.
                            val view = layoutInflater.inflate(R.layout.scan_to_validate_view, null)
                            val imageView = view.findViewById<ImageView>(R.id.image_view)
                            val bitmap = createBitmapFromImage(physicalItem.image)
                            imageView.setImageBitmap(bitmap)

                            val webView = view.findViewById<WebView>(R.id.web_view)
                            // The item's preview is HTML text loaded straight into the WebView,
                            // next to the bitmap built from its image.
                            webView.loadData(physicalItem.preview, "text/html", "utf-8")

                            // setCancelable(false) blocks back-press dismissal, so the dialog ends
                            // only through one of the two buttons. Each button wraps the single
                            // item in a one-element list for the scan handlers.
                            val dialog = AlertDialog.Builder(activity).setCancelable(false).create()
                            dialog.setView(view)
                            view.findViewById<Button>(R.id.cancel_button).setOnClickListener{
                                dialog.dismiss()
                                gotInvalidScan(mutableListOf(physicalItem))
                            }
                            view.findViewById<Button>(R.id.validate_button).setOnClickListener{
                                dialog.dismiss()
                                gotValidScan(mutableListOf(physicalItem))
                            }
                            dialog.show()
                        }
                    }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        DWTrace("onActivityResult [TestsFragment]")
        if (resultCode == Activity.RESULT_OK && data != null) {
            val bundle = data.extras
            if (bundle != null) {
                val testRaw = bundle.getString("test")
                if (testRaw != null) {
                    val testFromIntent = gson.fromJson(testRaw, Test::class.java)
                    val actionRaw = bundle.getString("action")
                    if (actionRaw != null) {
                        // valueOf throws IllegalArgumentException if the string is not an exact
                        // Action constant name.
                        val action = Action.valueOf(actionRaw)
                        when (action) {
                            // These actions need no change to the list from this fragment.
                            Action.none, Action.insert, Action.foundQR, Action.startTimer -> {}
                            Action.update -> {
                                // A null index means TestsManager did not match the test, so no
                                // row is refreshed.
                                val index: Int? = TestsManager.shared.indexForUpdated(testFromIntent)
                                if (index != null) {
                                    itemAdapter?.notifyItemChanged(index)
                                }
                            }
                            Action.scan -> scan(testFromIntent)
                            Action.delete -> delete(testFromIntent)
                        }
                    }
                }
            }
        }
    }

    // Only the first item is used; its scannedValue looks up the test. An empty list falls to the
    // else branch, which only logs.
    private fun gotInvalidScan(physicalItems: MutableList<PhysicalItem>) {
        DWTrace("gotInvalidScan [TestsFragment]")
        val physicalItemsCount = physicalItems.size
        when {
            physicalItemsCount > 0 -> {
                // A non-zero count of physical items means we got a scan
                val item = physicalItems[0]
                val test = TestsManager.shared.existingTest(item.scannedValue)
                if (test != null) {
                    // Unlike the valid case, the index is returned directly and no notifications
                    // are rescheduled.
                    val index = TestsManager.shared.indexForInvalidScan(test)
                    if (index != null) {
                        itemAdapter?.notifyItemChanged(index)
                    } else {
                        DWWarning("unexpectedly can't get index")
                    }
                } else {
                    DWWarning("unexpectedly can't find test")
                }
            }
            else -> DWWarning("multi-tigette not handled (yet)")
        }
    }

    private fun gotValidScan(physicalItems: MutableList<PhysicalItem>) {
        DWTrace("gotValidScan [TestsFragment]")
        val physicalItemsCount = physicalItems.size
        when {
            physicalItemsCount > 0 -> {
                // A non-zero count of physical items means we got a scan
                val item = physicalItems[0]
                val test = TestsManager.shared.existingTest(item.scannedValue)
                if (test != null) {
                    // The index arrives through a callback. On success the row is rebound and
                    // every test's notification is rescheduled through the host activity.
                    TestsManager.shared.indexForValidScan(test, physicalItems) { index: Int? ->
                        if (index != null) {
                            itemAdapter?.notifyItemChanged(index)
                            userNotificationCenter?.rescheduleNotificationForAllTests()
                        } else {
                            DWWarning("unexpectedly can't get index")
                        }
                    }
                } else {
                    DWWarning("unexpectedly can't find test")
                }
            }
            else -> DWWarning("multi-tigette not handled (yet)")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        DWTrace("onCreateView [TestsFragment]")
        _binding = TestsFragmentBinding.inflate(inflater, container, false)
        val rootView: View = binding.root

        // tests tab
        TestsManager.shared.checkIntegrity()
        // The adapter receives this fragment so rows can call back into delete, scan and
        // takePicture.
        itemAdapter = ItemAdapter(this, activity)
        recyclerView = binding.recyclerView
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = itemAdapter
        recyclerView?.let {
            it.addItemDecoration(
                    DividerItemDecoration(
                            /* context = */ it.context,
                            /* orientation = */ DividerItemDecoration.VERTICAL))
        }

        // without tests information cell
        messageCell = binding.messageCell
        // Shown when there are no tests. Touching it switches the bottom navigation to the Timer
        // tab, but only if the host activity is an AppDelegate.
        messageCell?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) { // touch down on the view
                    val activity = activity
                    if (activity is AppDelegate) {
                        activity.bottomNavigationView.selectedItemId = R.id.navigation_timer // switch to [Timer]
                    }
                }
                // Passes the event on to the view's own handling; a null view reports the event as
                // consumed.
                return v?.onTouchEvent(event) ?: true
            }
        })

        if (!TestsManager.shared.noTests) { // show table
            // INVISIBLE hides the message but keeps its layout space.
            messageCell?.visibility = View.INVISIBLE
        } // else keep showing 'messageCell'

        return rootView
    }

    override fun onResume() {
        DWTrace("onResume [TestsFragment]")
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("timerRefreshNeeded")
        filter.addAction("gotScanToValidate")
        // Registered here and unregistered in onPause, so broadcasts are delivered only while the
        // fragment is resumed and the receiver is not left registered.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(broadcastReceiver, filter)
    }

    override fun onPause() {
        DWTrace("onPause [TestsFragment]")
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(broadcastReceiver)
        super.onPause()
    }

    override fun onAttach(context: Context) {
        DWTrace("onAttach [TestsFragment]")
        super.onAttach(context)
        try {
            // The cast fails with ClassCastException when the host does not implement
            // UNUserNotificationCenter, and that is rethrown as a RuntimeException naming the
            // context.
            userNotificationCenter = context as UNUserNotificationCenter
        } catch (e: ClassCastException) {
            // The hosting activity does not implement the fragment's callback
            throw RuntimeException("$context must implement UNUserNotificationCenter")
        }
    }

    // Service methods (called from ItemAdapter)

    fun delete(test: Test) {
        DWTrace("delete [TestsFragment]")
        // A non-null index is the row to remove from the adapter; null means TestsManager found no
        // matching test.
        val index = TestsManager.shared.indexForDeleted(test)
        if (index != null) {
            itemAdapter?.notifyItemRemoved(index)
            // After the last test is removed, the empty-list message is shown again.
            if (TestsManager.shared.noTests) {
                messageCell?.visibility = View.VISIBLE
            }
            // Notifications are rescheduled after every successful delete.
            userNotificationCenter?.rescheduleNotificationForAllTests()
        } else {
            DWWarning("unexpectedly can't find test")
        }
    }

    fun takePicture(test: Test) {
        DWTrace("takePicture [TestsFragment]")
        // The test travels as JSON. The result returns through onActivityResult, where the
        // "action" extra decides what happens next.
        val intent = Intent(activity, SearchQrActivity::class.java)
        intent.putExtra("test", gson.toJson(test))
        startActivityForResult(intent, REQUEST_DETAIL)
    }

    fun scan(test: Test) {
        DWTrace("scan [TestsFragment]")
        // Tests that are ready or analysed go straight to the camera. Any other status first shows
        // a confirmation dialog, where Scan still opens the camera and Cancel does nothing.
        if (test.status != Status.ready && test.status != Status.analysed) {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(getString(R.string.test_not_ready))
            builder.setMessage(getString(R.string.test_not_ready_explained))
            builder.setPositiveButton(R.string.scan) { _, _ -> takePicture(test) }
            builder.setNegativeButton(R.string.user_cancel) { _, _ -> }
            val dialog = builder.create()
            // Only touches outside the dialog are blocked; the back button can still dismiss it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        } else {
            takePicture(test)
        }
    }

    override fun onDestroyView() {
        DWTrace("onDestroyView [TestsFragment]")
        super.onDestroyView()
        // Clearing the binding drops references to the destroyed view hierarchy; onCreateView
        // inflates a new one.
        _binding = null
    }

    companion object {
        private const val TAG = "TestsFragment"
        /**
         * Request code passed to startActivityForResult when SearchQrActivity is launched.
         */
        const val REQUEST_DETAIL = 1001
    }
}
