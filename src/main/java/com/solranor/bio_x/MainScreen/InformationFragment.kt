/*
 * Shows bundled HTML information pages in a WebView, choosing the page from the language resource
 * and from the product entries or the last remembered product. When the view is created it reopens
 * the page stored under "lastSeenBIOK", or falls back to the first screen. While the fragment is
 * resumed, a local "firstInformationScreenWanted" broadcast reloads the first screen. After every
 * page load the reduced entries are handed to the page's add() function. When the view is
 * destroyed, the product folder of the current index.html page is written back to "lastSeenBIOK",
 * so the next view reopens it.
 */
package com.solranor.bio_x.MainScreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.ProductsManager
import com.solranor.bio_x.R
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.databinding.InformationFragmentBinding
import com.google.gson.Gson

class InformationFragment : Fragment() {

    /**
     * Backing field for binding: set in onCreateView and set back to null in onDestroyView, so
     * binding throws if read outside that window.
     */
    private var _binding: InformationFragmentBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Registered only between onResume and onPause, so a broadcast sent while the fragment is
     * paused never reaches it.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            DWTrace("broadcastReceiver > onReceive [InformationFragment]")

            val aString = intent.action
            if (aString != null) {
                // Only this action changes the screen; any other action is ignored.
                when (aString) {
                    "firstInformationScreenWanted" -> {
                        DWInfo("firstInformationScreenWanted")
                        drawFirstInformationScreen()
                    }
                }
            }
        }
    }

    /**
     * With language_id "en", no entries give ".../en/Information/none.html", one entry whose key
     * converts to 42 gives ".../en/Information/42/index.html", and two or more give "many.html".
     */
    private fun drawFirstInformationScreen() {
        DWTrace("drawFirstInformationScreen [InformationFragment]")

        val strbuf = StringBuilder()
        strbuf.append("file:///android_asset/")
        val language_id = getString(R.string.language_id)
        strbuf.append(language_id)
        strbuf.append("/Information/")

        val key: String
        when (ProductsManager.shared.productsEntries.size) {
            0 -> key = "none.html"
            // The key goes through toInt, so only its integer part names the folder.
            1 -> key = "${ProductsManager.shared.productsEntries[0].key.toInt()}/index.html"
            else -> key = "many.html"
        }
        strbuf.append(key)

        val informationFileURL = strbuf.toString()

        // Reaches the WebView through binding, so it must run while the view exists; the broadcast
        // path satisfies this because the receiver is only registered while resumed.
        binding.webview.loadUrl(informationFileURL)
    }

    // Runs after every page load in the WebView and passes the reduced entries as JSON to the
    // page's add() function, so each loaded page must define add.
    private val productsClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            val jsonData = Gson().toJson(ProductsManager.shared.reducedProductsEntries)
            val javaScriptCommand = "add($jsonData)"
            view.evaluateJavascript(javaScriptCommand, null)
        }
    }

    private fun drawLastSeenBIOKInformationScreen() {
        DWTrace("drawLastSeenBIOKInformationScreen [InformationFragment]")

        val strbuf = StringBuilder()
        strbuf.append("file:///android_asset/")
        val language_id = getString(R.string.language_id)
        strbuf.append(language_id)
        strbuf.append("/Information/")

        val lastSeenBIOK = UserDefaults.standard.int("lastSeenBIOK")

        // A stored value of 0 means no product page is remembered, so the first screen is shown
        // instead.
        if (lastSeenBIOK != 0) {
            strbuf.append("$lastSeenBIOK/index.html")
            val informationFileURL = strbuf.toString()
            DWInfo("informationFileURL = " + informationFileURL)

            binding.webview.loadUrl(informationFileURL)
        }
        else {
            drawFirstInformationScreen()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        DWTrace("onCreateView [InformationFragment]")

        // Not attached here; the fragment manager adds the returned root to the container.
        _binding = InformationFragmentBinding.inflate(inflater, container, false)
        val root: View = binding.root
        // Both screens load into this WebView, so it is set up once for them.
        val webview = binding.webview
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // The client is set before the first loadUrl, so the very first page also receives the
        // add() call.
        webview.webViewClient = productsClient

        // Runs on every view creation, so returning to this fragment reopens the remembered
        // product page.
        drawLastSeenBIOKInformationScreen()

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        DWTrace("onViewCreated [InformationFragment]")

        super.onViewCreated(view, savedInstanceState)

        // Sets the "informed" flag each time the view is created, not just the first time.
        UserDefaults.standard.setBoolean(true, "informed")
    }

    override fun onResume() {
        DWTrace("onResume [InformationFragment]")

        super.onResume()

        val mIntentFilter = IntentFilter()
        mIntentFilter.addAction("firstInformationScreenWanted")
        val lbm = LocalBroadcastManager.getInstance(requireContext())
        lbm.registerReceiver(broadcastReceiver, mIntentFilter)
    }

    override fun onPause() {
        DWTrace("onPause [InformationFragment]")

        val lbm = LocalBroadcastManager.getInstance(requireContext())
        // Pairs with the registration in onResume; the receiver is removed before the superclass
        // is paused.
        lbm.unregisterReceiver(broadcastReceiver)

        super.onPause()
    }

    override fun onDestroyView() {
        DWTrace("onDestroyView [InformationFragment]")

        // The URL must be read before _binding is cleared below.
        val webview = binding.webview
        val url = webview.url

        // Only product pages end with index.html; none.html and many.html leave the stored value
        // unchanged.
        if (url != null && url.endsWith("index.html")) {
            // The folder name before "/index.html": ".../Information/123/index.html" gives "123"
            // and ".../Information/42/index.html" gives "42".
            val productFolder = url.removeSuffix("/index.html").substringAfterLast("/")
            // A folder name that is not a number makes toInt throw a NumberFormatException here.
            val id = productFolder.toInt()
            if (id != 0) {
                DWInfo("Remembering last seen BIOK #" + id)
                UserDefaults.standard.setInt(id, "lastSeenBIOK")
            }
        }

        super.onDestroyView()
        // Cleared after super so the view is released; drawing methods must not run after this
        // point.
        _binding = null
    }

    companion object {
        private const val TAG = "InformationFragment"
    }
}
