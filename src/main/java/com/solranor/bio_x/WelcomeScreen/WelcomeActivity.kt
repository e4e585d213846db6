/*
 * Shows a localized HTML welcome page in a full-screen WebView and moves on to the login screen
 * when the page's script calls back. onCreate loads the page from the app assets, enables
 * JavaScript and registers the activity itself as the bridge object. postMessage is called from
 * JavaScript, saves the "welcomed" flag, starts LoginActivity and closes this screen.
 */
package com.solranor.bio_x.WelcomeScreen

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.LoginScreen.LoginActivity
import com.solranor.bio_x.R
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.databinding.WelcomeActivityBinding

class WelcomeActivity : AppCompatActivity() {
    private lateinit var binding: WelcomeActivityBinding

    companion object { private const val TAG = "WelcomeActivity" }

    @JavascriptInterface
    fun postMessage(jsonString: String)
    {
        DWTrace("postMessage [$TAG]")

        // The JSON argument is never read; any call from the page triggers the handoff.
        val loginIntent = Intent(this, LoginActivity::class.java)
        val userDefaults = UserDefaults.standard
        userDefaults.setBoolean(true, "welcomed")
        startActivity(loginIntent)
        // Finishing removes this screen from the back stack, so Back from login does not return
        // here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DWTrace("onCreate [$TAG]")

        super.onCreate(savedInstanceState)
        binding = WelcomeActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val path = "file:///android_asset/" + getString(R.string.language_id) + "/Welcome/"
        binding.webView.loadUrl(path + "index.html")
        val webViewSettings = binding.webView.settings

        binding.webView.setBackgroundColor(Color.TRANSPARENT)
        binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        webViewSettings.javaScriptEnabled = true;
        // Page scripts reach postMessage under this name.
        binding.webView.addJavascriptInterface(this, "NativeJavascriptInterface")

        val fullScreen = binding.fullScreen
        supportActionBar?.hide()

        // API 30 and later hide navigation through the insets controller. Older versions use the
        // deprecated flags, where IMMERSIVE_STICKY shows swiped-in bars only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fullScreen.windowInsetsController?.hide(WindowInsets.Type.navigationBars())
        } else {
            @Suppress("DEPRECATION") fullScreen.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
