/*
 * Shows a local page from the app assets and then sends the WebView on to the backend page for one
 * test. The test is read from the JSON in the "test" intent extra. When the first page finishes
 * loading, a script waits one second and then navigates to the test's backend URL. The
 * redirectionIsDone flag stops the backend page's own load from starting a second redirect. The up
 * button closes the activity.
 */
package com.solranor.bio_x.MainScreen

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.My
import com.solranor.bio_x.R
import com.solranor.bio_x.Test
import com.solranor.bio_x.databinding.TestMoreOnBackendOnlineActivityBinding
import com.google.gson.Gson

class TestMoreOnBackendOnlineActivity : AppCompatActivity() {

    private lateinit var binding: TestMoreOnBackendOnlineActivityBinding

    /**
     * Flipped on the first finished load; after that, every later page finish is ignored.
     */
    private var redirectionIsDone: Boolean = false

    private var test: Test? = null

    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        DWTrace("onCreate [TestMoreOnBackendOnline]")

        super.onCreate(savedInstanceState)

        binding = TestMoreOnBackendOnlineActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val extras = intent.extras
        if (extras != null) {
            val testJSONString = extras.getString("test")
            // A missing "test" extra makes getString return null, Gson then returns null, and test
            // stays null.
            test = gson.fromJson<Test>(testJSONString, Test::class.java)
        }

        val webview = binding.webView

        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                DWTrace("onPageFinished [TestMoreOnBackendOnline]")

                if (!redirectionIsDone) {
                    redirectionIsDone = true

                    // With no test or no uuid, "—" is sent as the uuid.
                    val uuidID = test?.uuid ?: "—"
                    DWInfo("uuidID = $uuidID")

                    val backendURL = My.globals.productionBackendURL + "jsonrpc/"
                    // Gives productionBackendURL followed by "jsonrpc/test/?uuidID=" and the uuid.
                    val finalURL = backendURL + "test/?uuidID=" + uuidID

                    // setTimeout lets the local page show for 1000 ms before the navigation to the
                    // backend happens.
                    val javaScriptCommand =
                        """
                        var timer = setTimeout(function() {
                            window.location='${finalURL}'
                        }, 1000);
                    """
                    webview.evaluateJavascript(javaScriptCommand, null)
                }
            }
        }

        val strbuf = StringBuilder()
        strbuf.append("file:///android_asset/")
        val language_id = getString(R.string.language_id)
        strbuf.append(language_id)
        strbuf.append("/Test/")
        strbuf.append("moreOnBackendOnline.html")

        val htmlPageURL = strbuf.toString()

        webview.loadUrl(htmlPageURL)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        DWTrace("onOptionsItemSelected [TestMoreOnBackendOnline]")
        // The home item is the up arrow enabled in onCreate; it closes the activity, and super
        // still gets the item afterwards.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


    companion object {
        private const val TAG = "TestMoreOnBackendOnline"
    }
}
