/*
 * Holds one test row and handles its gestures. A tap on the action button asks the owning
 * TestsFragment to delete the row's test. A tap anywhere else stores the product key as
 * "lastSeenBIOK" and opens TestDetailActivity with the test as JSON, so the result returns under
 * REQUEST_DETAIL. A long press shows the red action button for three seconds.
 */
package com.solranor.bio_x.MainScreen

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.Extras.TestsFragmentIconView
import com.solranor.bio_x.R
import com.solranor.bio_x.Test
import com.solranor.bio_x.UserDefaults.UserDefaults

internal class ItemHolder(itemView: View, fragment: Fragment, activity: Activity): RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
    /**
     * Set by the adapter on each bind; while it is null, the delete tap does nothing.
     */
    var test: Test? = null
    var testTitleTextView: TextView? = itemView.findViewById(R.id.test_title)
    var testSubtitleTextView: TextView? = itemView.findViewById(R.id.test_subtitle)
    var testsFragmentIconView: TestsFragmentIconView? = itemView.findViewById(R.id.icon_view)
    var actionButton: Button? = itemView.findViewById(R.id.action)
    var activity: Activity? = activity
    var fragment: Fragment? = fragment

    init {
        actionButton?.setOnClickListener(this)
                // The row and the button share one listener, and onClick tells them apart by the
                // clicked view.
                itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
    }

    override fun onClick(v: View) {
        if (v == actionButton) { // с корзиной

            if (test != null) {
                val testsFragmentTemp = fragment
                // Deletion only happens when the holder belongs to a TestsFragment.
                if (testsFragmentTemp is TestsFragment) {
                    testsFragmentTemp.delete(test!!)
                }
            }

        } else { // все остальное + обычные нажатия

            val intent = Intent(activity, TestDetailActivity::class.java)

            val productsEntry = test?.productsEntry
            // Without a product entry the key stays 0.0, and 0 is never stored, so
            // InformationFragment keeps its previous page; a key of 12.0 stores 12.
            var key = 0.0
            if (productsEntry != null) {
                key = productsEntry.key
            }
            val intKey = key.toInt()
            if (intKey != 0) {
                DWInfo("Remembering last seen BIOK #$intKey")
                UserDefaults.standard.setInt(intKey, "lastSeenBIOK")
            }

            // The whole test travels as a JSON string under the extra "test".
            intent.putExtra("test", gson.toJson(test))

            if (fragment != null) {
                // The result comes back to the fragment's onActivityResult.
                fragment?.startActivityForResult(intent, TestsFragment.REQUEST_DETAIL)
            }

        }
    }

    override fun onLongClick(v: View?): Boolean {
            actionButton?.visibility = View.VISIBLE

        actionButton?.setBackgroundColor(Color.RED)

        // Each long press posts its own hide after 3000 ms. Returning true consumes the gesture,
        // so no click follows the long press.
        Handler().postDelayed({
            DWInfo("Time to move away")
            actionButton?.visibility = View.GONE
        }, 3000)

        return true
    }

}
