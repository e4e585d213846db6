/*
 * Builds the User tab from user_fragment and, once its view exists, hooks the user_reset button to
 * a two-choice AlertDialog. Only the positive choice logs and broadcasts, so the fragment itself
 * clears no data.
 */
package com.solranor.bio_x.MainScreen

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.R

/**
 * The User tab. Its reset button asks for confirmation, then sends the local broadcast
 * "fullResetRequested", which AppDelegate handles while it is resumed.
 */
class UserFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        DWTrace("onCreateView [UserFragment]")
        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.user_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        DWTrace("onViewCreated [UserFragment]")
        super.onViewCreated(view, savedInstanceState)
        // The listener is set in onViewCreated, after inflation, so the button lookup sees the
        // inflated layout.
        view.findViewById<Button>(R.id.user_reset).setOnClickListener {
            val alertBuilder = AlertDialog.Builder(requireActivity())
            alertBuilder.setTitle(getString(R.string.reset_data))
            alertBuilder.setMessage(getString(R.string.reset_data_explained))
            alertBuilder.setPositiveButton(R.string.positive_button) { _, _ ->
                DWInfo("fullResetRequested")
                // The intent holds only the action, so a receiver must filter on exactly this
                // string. LocalBroadcastManager keeps the broadcast inside this process.
                LocalBroadcastManager.getInstance(requireContext())
                    .sendBroadcast(Intent("fullResetRequested"))
            }
            // Declining closes the dialog and changes nothing.
            alertBuilder.setNegativeButton(R.string.negative_button) { _, _ -> }
            alertBuilder.create().show()
        }
    }
}
