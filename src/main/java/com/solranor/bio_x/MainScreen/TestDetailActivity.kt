/*
 * Shows one test, received as JSON in the "test" extra, and lets the user edit its target ID,
 * owner's name, owner ID, comment and, for two-item products, a matrix choice. onCreate decodes
 * the test, fills the fields and labels, and wires the listeners. The action button and the
 * validate menu item both go through finishAskingFor, which copies the fields back into the test,
 * queues a server update and returns the test JSON with an action name to the caller. While the
 * screen is resumed, a "timerRefreshNeeded" local broadcast refreshes the status and redraws the
 * button and menu. The menu items exist only after onCreateOptionsMenu, so updateInterface is
 * called again from there.
 */
package com.solranor.bio_x.MainScreen

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solranor.bio_x.Action
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.Extras.getStringResourceByName
import com.solranor.bio_x.R
import com.solranor.bio_x.ServerAction
import com.solranor.bio_x.ServerReply
import com.solranor.bio_x.Status
import com.solranor.bio_x.Test
import com.solranor.bio_x.TestsManager
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.databinding.TestDetailActivityBinding
import com.google.gson.Gson

class TestDetailActivity : AppCompatActivity() {

    private lateinit var binding: TestDetailActivityBinding

    /**
     * Both stay null until onCreateOptionsMenu looks them up, so code that touches them uses safe
     * calls.
     */
    private var validateDetailChangeMenuItem: MenuItem? = null
    private var certificateMenuItem: MenuItem? = null

    /**
     * Working copy decoded in onCreate. The focus listeners, the broadcast receiver and
     * finishAskingFor change this object in place, and later readers see those changes.
     */
    private var test: Test? = null
    private val gson = Gson()

     /**
      * Maps a status to what the action button offers. For example, processing gives Action.none,
      * so the button is blank and a tap does nothing.
      */
     private fun actionFor(status: Status) : Action {
        return when(status){
            Status.waiting -> Action.startTimer
            Status.migrating -> Action.scan
            Status.ready -> Action.scan
            Status.processing -> Action.none
            Status.analysed -> Action.scan
            Status.expired -> Action.delete
            Status.done -> Action.delete
        }
    }

    /**
     * Reads every edit back from the views into the test and queues a server update. It then sets
     * RESULT_OK with extras "test" (the JSON) and "action" and closes the screen. If test is null,
     * only "action" is returned and nothing is queued.
     */
    private fun finishAskingFor(action: Action) {
        val resultIntent = Intent()

        test?.let {
            it.targetID = binding.testDetailTargetId.text.toString().trim()
            it.targetOwnersName = binding.testDetailTargetOwnersSName.text.toString().trim()
            it.targetOwnerID = binding.testDetailTargetOwnerId.text.toString().trim()

            val entry = it.productsEntry
            // The matrix index is rewritten only for products with exactly two item infos;
            // otherwise the decoded value is kept.
            if (entry?.itemInfos != null && entry.itemInfos?.size ==  2) {
                // The selected segment is recognised by the text colour its click listener gave
                // it. If the listeners' colours change, this comparison must change with them.
                if (binding.testDetailMatrix0.textColors.defaultColor == resources.getColor(R.color.segment_enabled)) {
                    it.matrixIndex = 0
                } else {
                    it.matrixIndex = 1
                }
            }

            it.comment = binding.testDetailComment.text.toString()

            // matrixIndex is not part of the queued map; it reaches the caller only inside the
            // returned JSON.
            ServerReply.addToQueue(
                ServerAction.update, mapOf(
                    "testID" to it.uuid,
                    "targetID" to it.targetID,
                    "targetOwnersName" to it.targetOwnersName,
                    "targetOwnerID" to it.targetOwnerID,
                    "comment" to it.comment
                )
            )
            resultIntent.putExtra("test", gson.toJson(it))
        }
        // The enum constant's name, e.g. "scan", so the caller has to parse it by name.
        resultIntent.putExtra("action", action.name)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the screen is in
     * the foreground.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                "timerRefreshNeeded" -> {
                    Log.e("broadcastReceiver", "timerRefreshNeeded")
                    test?.let { testInList ->
                        TestsManager.shared.updatedStatusOf(testInList)?.let {
                            DWInfo("updating...")
                            // A new status is applied only when updatedStatusOf returns non-null.
                            // testInList is the same object as test, so updateButton below already
                            // sees the new status.
                            test?.status = it
                            updateButton(testInList)
                            test?.let { up -> updateInterface(up) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Restyles the action button for the action the status maps to. For none, white text on a
     * white background makes the button look empty.
     */
    private fun updateButton(testArg: Test){
        val action = actionFor(testArg.status)
        when(action){
            Action.none -> {
                binding.actionButton.text = ""
                binding.actionButton.setTextColor(Color.WHITE)
                binding.actionButton.setBackgroundColor(Color.WHITE)
            }
            Action.startTimer -> {
                binding.actionButton.setText(R.string.start_timer)
                binding.actionButton.setTextColor(Color.WHITE)
                binding.actionButton.setBackgroundColor(Color.GREEN)
            }
            Action.scan -> {
                binding.actionButton.setText(R.string.scan)
                binding.actionButton.setTextColor(Color.WHITE)
                // Ready gets green; migrating and analysed, which also map to scan, get orange.
                binding.actionButton.setBackgroundColor(if (testArg.status == Status.ready) Color.rgb(41,199,50) else Color.rgb(255, 128, 0))
            }
            Action.delete -> {
                binding.actionButton.setText(R.string.delete)
                binding.actionButton.setTextColor(Color.WHITE)
                binding.actionButton.setBackgroundColor(Color.RED)
            }else -> {}
        }
    }

    /**
     * Resolves a theme attribute, following references, and returns the resolved TypedValue's data
     * field, which for a colour attribute is the colour int.
     */
    fun Context.themeColor(
        @AttrRes attrRes: Int
    ): Int = TypedValue().let { theme.resolveAttribute(attrRes, it, true); it }.data

    override fun onCreate(savedInstanceState: Bundle?) {

        DWTrace("onCreate [TestsDetailActivity]")
        super.onCreate(savedInstanceState)
        binding = TestDetailActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

            intent.extras?.let {

                // A missing "test" key decodes to null, and the test!! uses that follow depend on
                // it being present.
                test = gson.fromJson(it.getString("test"), Test::class.java)

                title = test!!.displayName

                // The section labels come from string resources whose names TestsManager picks for
                // this test.
                getStringResourceByName(
                    TestsManager.shared.sectionTargetIDTitleKey(test)
                ).let {
                    binding.testDetailTargetIdLabel.text = it
                }

                // With no stored target ID the field stays empty and shows a placeholder with
                // {{testNumber}} replaced. For test number 3, a placeholder "Test {{testNumber}}"
                // becomes "Test 3".
                if (test!!.targetID.isNullOrEmpty()) {
                    binding.testDetailTargetId.setText("")
                    var testDetailTargetIDHint =
                        getStringResourceByName(
                            TestsManager.shared.sectionTargetIDPlaceholderKey(
                                test
                            )
                        )
                    testDetailTargetIDHint =
                        testDetailTargetIDHint.replace(
                            "{{testNumber}}",
                            test!!.number.toString()
                        )
                    binding.testDetailTargetId.hint = testDetailTargetIDHint
                } else {
                    binding.testDetailTargetId.setText(test!!.targetID)
                    // With a stored value the hint is cleared, so deleting the text leaves the
                    // field blank rather than showing the placeholder.
                    binding.testDetailTargetId.hint = ""
                }

                getStringResourceByName(
                    TestsManager.shared.sectionTargetOwnersNameTitleKey(
                        test
                    )
                ).let {
                    binding.testDetailTargetOwnersSNameLabel.text = it
                }

                if (test!!.targetOwnersName.isNullOrEmpty()) {
                    binding.testDetailTargetOwnersSName.setText("")
                    var testDetailTargetOwnersSNameHint =
                        getStringResourceByName(
                            TestsManager.shared.sectionTargetOwnersNamePlaceholderKey(
                                test
                            )
                        )
                    testDetailTargetOwnersSNameHint =
                        testDetailTargetOwnersSNameHint.replace(
                            "{{testNumber}}",
                            test!!.number.toString()
                        )
                    binding.testDetailTargetOwnersSName.hint =
                        testDetailTargetOwnersSNameHint
                } else {
                    binding.testDetailTargetOwnersSName.setText(test!!.targetOwnersName)
                    binding.testDetailTargetOwnersSName.hint = ""
                }

                getStringResourceByName(
                    TestsManager.shared.sectionTargetOwnerIDTitleKey(test)
                ).let {
                    binding.testDetailTargetOwnerIdLabel.text = it
                }

                if (test!!.targetOwnerID.isNullOrEmpty()) {
                    binding.testDetailTargetOwnerId.setText("")
                    var testDetailTargetOwnerIDHint =
                        getStringResourceByName(
                            TestsManager.shared.sectionTargetOwnerIDPlaceholderKey(
                                test
                            )
                        )
                    testDetailTargetOwnerIDHint =
                        testDetailTargetOwnerIDHint.replace(
                            "{{testNumber}}",
                            test!!.number.toString()
                        )
                    binding.testDetailTargetOwnerId.hint = testDetailTargetOwnerIDHint
                } else {
                    binding.testDetailTargetOwnerId.setText(test!!.targetOwnerID)
                    binding.testDetailTargetOwnerId.hint = ""
                }

                // Inside this block, productsEntry and matrixIndex refer to the decoded test's
                // properties.
                with(test!!) {
                    // Each segment listener styles the tapped segment as enabled and the other as
                    // disabled. It then stores the choice under "matrixIndex[<item>]", with item 0
                    // when qrInfo or item is null. Tapping the second segment of item 5 stores 1
                    // under "matrixIndex[5]".
                    binding.testDetailMatrix0.setOnClickListener {
                        binding.testDetailMatrix0.setTextColor(resources.getColor(R.color.segment_enabled))
                        binding.testDetailMatrix1.setTextColor(resources.getColor(R.color.segment_disabled))

                        binding.testDetailMatrix0.setBackgroundColor(resources.getColor(R.color.background_segment_enabled))
                        binding.testDetailMatrix1.setBackgroundColor(resources.getColor(R.color.background_segment_disabled))
                        UserDefaults.standard.setInt(
                            0,
                            "matrixIndex[${this@TestDetailActivity.test?.qrInfo?.item ?: 0}]"
                        )
                    }

                    binding.testDetailMatrix1.setOnClickListener {
                        binding.testDetailMatrix0.setTextColor(resources.getColor(R.color.segment_disabled))
                        binding.testDetailMatrix1.setTextColor(resources.getColor(R.color.segment_enabled))

                        binding.testDetailMatrix0.setBackgroundColor(resources.getColor(R.color.background_segment_disabled))
                        binding.testDetailMatrix1.setBackgroundColor(resources.getColor(R.color.background_segment_enabled))
                        UserDefaults.standard.setInt(
                            1,
                            "matrixIndex[${this@TestDetailActivity.test?.qrInfo?.item ?: 0}]"
                        )
                    }

                    // Without a target owner key, both owner sections are hidden, though their
                    // field values are still read back in finishAskingFor.
                    if (productsEntry?.targetOwnerKey == null) {
                        binding.testDetailSectionTargetOwnerId.visibility = View.GONE
                        binding.testDetailSectionTargetOwnersSName.visibility = View.GONE
                    }

                    // The segmented matrix control appears only for exactly two item infos. Each
                    // segment's label is set only when that item has a matrix string.
                    if (productsEntry == null || productsEntry?.itemInfos == null || productsEntry?.itemInfos!!.size != 2) {
                        binding.testDetailMatrix.visibility = View.GONE
                    } else {
                        productsEntry?.itemInfos!![0]?.matrix?.let {
                            binding.testDetailMatrix0.text = it
                        }
                        productsEntry?.itemInfos!![1]?.matrix?.let {
                            binding.testDetailMatrix1.text = it
                        }
                        // performClick runs the listener, so restoring the selection also writes
                        // it back to UserDefaults. Any index other than 0 selects the second
                        // segment.
                        if (test!!.matrixIndex == 0) {
                            binding.testDetailMatrix0.performClick()
                        } else {
                            binding.testDetailMatrix1.performClick()
                        }
                    }

                    this@TestDetailActivity.let {
                        val accentColor =
                            ContextCompat.getColor(applicationContext, R.color.accent)

                        binding.onBackendOnlineButton.setTextColor(accentColor)
                        binding.onBackendOnlineButton.setBackgroundColor(Color.WHITE)

                        // The JSON is built when the button is tapped, so it includes edits that
                        // the focus listeners have already written into test.
                        binding.onBackendOnlineButton.setOnClickListener {
                            Intent(
                                applicationContext,
                                TestMoreOnBackendOnlineActivity::class.java
                            )
                                .apply {
                                    putExtra("test", gson.toJson(test))
                                    startActivity(this)
                                }
                        }

                        binding.testDetailComment.setText(test?.comment ?: "")

                        // Shows only the last 12 characters of the scanned value; a shorter value
                        // is shown whole.
                        binding.testTrackingNumber.text =
                            this@TestDetailActivity.getString(R.string.tracking_number) +
                                    this@TestDetailActivity.test!!.scannedValue.takeLast(12)

                        updateButton(this@TestDetailActivity.test!!)
                    }
                }
            }
            // The status is read when the button is tapped, not when the listener is set, so
            // status changes from the broadcast receiver take effect. Action.none falls into the
            // empty else branch.
            this.test?.let {
                binding.actionButton.setOnClickListener { _ ->
                    val bAction = actionFor(it.status)
                    when(bAction){
                        Action.startTimer -> { finishAskingFor(bAction) }
                        Action.scan -> { finishAskingFor(bAction) }
                        Action.delete -> { finishAskingFor(bAction) }
                        else -> {}
                    }
                }
            }

            // Each focus listener writes its trimmed field into test when the field loses focus.
            // This keeps test current before finishAskingFor reads the fields again.
            binding.testDetailTargetId.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    test?.let {
                        it.targetID = binding.testDetailTargetId.text.toString().trim()
                    }
                }
            }

            binding.testDetailTargetOwnersSName.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    test?.let {
                        it.targetOwnersName =
                            binding.testDetailTargetOwnersSName.text.toString().trim()
                    }
                }
            }

            binding.testDetailTargetOwnerId.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    test?.let {
                        it.targetOwnerID = binding.testDetailTargetOwnerId.text.toString().trim()
                    }
                }
            }
        }

        /**
         * Done and expired tests swap the validate item for the certificate item, which is enabled
         * only for done. Every other status shows validate and hides certificate. Before the menu
         * exists, the safe calls make this a no-op.
         */
        private fun updateInterface(testArg:Test) {
            DWTrace("updateInterface [TestsDetailActivity]")

            if (testArg.status == Status.done || testArg.status == Status.expired) {
                validateDetailChangeMenuItem?.setVisible(false)
                certificateMenuItem?.setVisible(true)
                certificateMenuItem?.isEnabled = testArg.status != Status.expired
            } else {
                validateDetailChangeMenuItem?.isVisible = true
                certificateMenuItem?.isVisible = false
            }
        }

        override fun onResume() {
            DWTrace("onResume [TestsDetailActivity]")
            super.onResume()
            val intentFilter = IntentFilter()
            intentFilter.addAction("timerRefreshNeeded")
            // Editing is locked for done and expired tests, and an analysed test also locks the
            // matrix choice. This is computed on resume, not when the broadcast changes the
            // status.
            test?.let {
                val isDisabled = (it.status == Status.done || it.status == Status.expired)

                DWInfo("isDisabled $isDisabled")
                binding.testDetailTargetId.isEnabled = !isDisabled
                binding.testDetailTargetOwnersSName.isEnabled = !isDisabled
                binding.testDetailTargetOwnerId.isEnabled = !isDisabled
                binding.testDetailMatrix0.isEnabled = !isDisabled
                binding.testDetailMatrix1.isEnabled = !isDisabled
                binding.testDetailComment.isEnabled = !isDisabled

                if(it.status == Status.analysed){
                    binding.testDetailMatrix0.isEnabled = false
                    binding.testDetailMatrix1.isEnabled = false
                }

                updateInterface(it)
            }
            // Registration and unregistration both use the application context's manager instance,
            // so the same receiver is matched in onPause.
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, intentFilter)
        }

        override fun onPause() {
            DWTrace("onPause [TestsDetailActivity]")
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
            super.onPause()
        }

        override fun onCreateOptionsMenu(menu: Menu?): Boolean {
            DWTrace("onCreateOptionsMenu [TestsDetailActivity]")
            menuInflater.inflate(R.menu.top_nav_menu, menu)
            // test is already set by onCreate here, so the menu's visibility matches the current
            // status as soon as it appears.
            menu?.let { topNavMenu ->
                validateDetailChangeMenuItem = topNavMenu.findItem(R.id.validate_detail_change)
                certificateMenuItem = topNavMenu.findItem(R.id.certificate)
                test?.let { nullSafeTest -> updateInterface(nullSafeTest) }
            }
            return super.onCreateOptionsMenu(menu)
        }

        /**
         * Asks the test for its published result and queues a certificate request when the
         * callback gives one. The ID, name and comment are read from test when the callback runs.
         */
        private fun certificateBarButtonTouched() {
            DWTrace("certificateBarButtonTouched [TestsDetailActivity]")

            test?.publishedResult { result ->
                ServerReply.addToQueue(
                    ServerAction.certificate, mapOf(
                        "testID" to test!!.uuid,
                        "testDisplayName" to test!!.displayName,
                        "testComment" to test!!.comment,
                        "result" to result
                    )
                )
            }
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            DWTrace("onOptionsItemSelected [TestsDetailActivity]")
            // Up navigation finishes without calling setResult, so the caller gets RESULT_CANCELED
            // and no edits are returned or queued.
            if (item.itemId == android.R.id.home) {
                finish()
            } else {
                if (item.itemId == R.id.validate_detail_change) {
                    // Validating saves the edits through the same path as the action button, with
                    // Action.update as the returned action.
                    finishAskingFor(Action.update)
                } else {
                    if (item.itemId == R.id.certificate) {
                        certificateBarButtonTouched()
                    }
                }
            }
            return super.onOptionsItemSelected(item)
        }

        companion object {
            private const val TAG = "TestsDetailActivity"
        }
    }
