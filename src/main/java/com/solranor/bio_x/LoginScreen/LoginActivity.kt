/*
 * Runs the login screen: it hides the navigation bar, fills the email and PIN fields from values
 * kept in UserDefaults, and reacts as the fields lose focus. When a valid email is entered, it is
 * stored, and an address differing from "expectedEmail" queues a server login request. When the
 * PIN field loses focus, the PIN is stored and compared with "expectedPin" and "expectedEmail"
 * before tryToGoToMainScreen runs. The shared state is the UserDefaults keys "email", "pin",
 * "expectedEmail", "expectedPin", "authentified", "userID" and "teamID", which the listeners and
 * tryToGoToMainScreen read and write.
 */
package com.solranor.bio_x.LoginScreen

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import com.solranor.bio_x.AppDelegate
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.My
import com.solranor.bio_x.R
import com.solranor.bio_x.ServerAction
import com.solranor.bio_x.ServerReply
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.databinding.LoginActivityBinding
import java.util.Locale

class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LoginActivity"
    }
    /**
     * Assigned in onCreate before any listener is attached; every view access below goes through
     * it.
     */
    private lateinit var binding: LoginActivityBinding
    //MARK: - View Life Cycle
        override fun onCreate(savedInstanceState: Bundle?) {
            DWTrace("onCreate [LoginActivity]")
            super.onCreate(savedInstanceState)
            binding = LoginActivityBinding.inflate(layoutInflater)
            setContentView(binding.root)
            val activity = this
            binding.apply {
                val decorView = fullScreen
                supportActionBar?.hide()
                // API 30 and later hide the navigation bar through the insets controller of the
                // fullScreen view; older releases get the same effect from the immersive-sticky
                // system UI flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    decorView.windowInsetsController?.hide(WindowInsets.Type.navigationBars())
                }
                else {
                    @Suppress("DEPRECATION")
                    decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                }
                // When already authentified, the stored email and PIN appear only as hints, so the
                // fields stay empty. Otherwise they are put in as editable text and the hints are
                // cleared.
                if (UserDefaults.standard.boolean("authentified")) {
                    userEmail.setText("")
                    userPin.setText("")
                    userEmail.hint = UserDefaults.standard.string("email")
                    userPin.hint = UserDefaults.standard.string("pin")
                }
                else {
                    userEmail.setText(UserDefaults.standard.string("email"))
                    userPin.setText(UserDefaults.standard.string("pin"))
                    userEmail.hint = ""
                    userPin.hint = ""
                }
                userEmail.setOnFocusChangeListener { _, hasFocus ->
                    DWTrace("setOnFocusChangeListener (userMail)")
                    if (!hasFocus) {
                        val mail = userEmail.text.toString().trim().lowercase()
                        if (mail.isValidEmail()) {
                            UserDefaults.standard.setString(mail, "email")
                            // Only an address differing from "expectedEmail" clears the expected
                            // values, drops "authentified" and queues a login; re-entering the
                            // same address sends nothing.
                            if (mail != UserDefaults.standard.string("expectedEmail")) {
                                // A new address invalidates the previous login and requests a new PIN
                                UserDefaults.standard.removeObject("expectedEmail")
                                UserDefaults.standard.removeObject("expectedPin")
                                UserDefaults.standard.setBoolean(false, "authentified")
                                var userID = UserDefaults.standard.string("userID")
                                var teamID = UserDefaults.standard.string("teamID")
                                // An empty stored ID is replaced by My.nullID, so the request
                                // always carries both keys with a non-empty value.
                                if (userID == "") {
                                    userID = My.nullID
                                }
                                if (teamID == "") {
                                    teamID = My.nullID
                                }
                                val parameters = mapOf (
                                    "email" to mail,
                                    "userID" to userID,
                                    "teamID" to teamID
                                )
                                ServerReply.addToQueue(ServerAction.login, parameters)
                            }
                            // The PIN section, hidden at alpha 0 when no email was stored, becomes
                            // visible once a valid address has been entered.
                            userPinSection.alpha = 1F
                            eMailSent.text = getString(R.string.e_mail_sent)
                        }
                        else {
                            // For an invalid address, focus moves to the PIN field only when not
                            // yet authentified; the invalid text is not stored.
                            if (!UserDefaults.standard.boolean("authentified")) {
                                userPin.requestFocus()
                            }
                        }
                    }
                }
                userPin.setOnFocusChangeListener { _, hasFocus ->
                    DWTrace("setOnFocusChangeListener (userPin)")
                    if (!hasFocus) {
                        // Only space characters are trimmed here, unlike the email listener, which
                        // trims all surrounding whitespace.
                        val mail = userEmail.text.toString()
                            .trim(' ').lowercase()
                        val pin = userPin.text.toString().trim()
                        // Login succeeds only when the mail is non-empty and both the PIN and the
                        // mail equal the expected values stored by a previous login exchange.
                        if (!mail.isEmpty() and (pin == UserDefaults.standard.string("expectedPin")) and (mail == UserDefaults.standard.string("expectedEmail"))) {
                            UserDefaults.standard.setString(pin, "pin")
                            UserDefaults.standard.setBoolean(true, "authentified")
                            activity.tryToGoToMainScreen()
                        }
                        else {
                            UserDefaults.standard.setString(pin, "pin")
                            // After 1000 ms, navigation is attempted only if focus has not gone
                            // back to the email field in the meantime, so the user can still
                            // correct the address.
                            Handler().postDelayed ({
                                if (!userEmail.hasFocus()) {
                                    activity.tryToGoToMainScreen()
                                }
                            }, 1000)
                        }
                    }
                }
                userPin.setOnEditorActionListener { _, actionId, _ ->
                    DWTrace("setOnEditorActionListener (userPin)")
                    var consumed = false
                    // Unspecified, next and done save a non-empty PIN and clear focus, which runs
                    // the focus listener above; the listener then returns false. Any other action
                    // returns true without doing anything.
                    if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        val pin = userPin.text.toString().trim()
                        if (!pin.isEmpty()) {
                            UserDefaults.standard.setString(pin, "pin")
                        }
                        userPin.clearFocus()
                    }
                    else consumed = true
                consumed
                }
                // Touching the background or the continue control clears focus from both fields,
                // firing their focus listeners, and consumes the touch.
                splashBackground.setOnTouchListener { _, _ ->
                    DWTrace("setOnTouchListener (splashBackground)")
                    userEmail.clearFocus()
                    userPin.clearFocus()
                    true
                }
                loginContinue.setOnTouchListener {_, _ ->
                    DWTrace("setOnTouchListener (splashBackground)")
                    userEmail.clearFocus()
                    userPin.clearFocus()
                    true
                }
            }
            when {
                UserDefaults.standard.string("email") == "" -> {
                    binding.apply {
                        userEmail.requestFocus()
                        userPinSection.alpha = 0F
                    }
                }
                !UserDefaults.standard.boolean("authentified") -> {
                    binding.apply {
                        userPin.setSelectAllOnFocus(true)
                        userPin.requestFocus()
                    }
                }
            }
       }
    /**
     * Returns false for null or empty input; otherwise the whole text must match the platform
     * email pattern.
     */
    private fun CharSequence?.isValidEmail() = !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    /**
     * Reads the stored values rather than the fields, so it depends on the listeners having saved
     * "email" and "pin" first. It sets "authentified" only on a match with both expected values,
     * but opens AppDelegate and finishes this screen whenever the stored email is valid.
     */
    private fun tryToGoToMainScreen() {
        val mail = UserDefaults.standard.string("email")
        val pin = UserDefaults.standard.string("pin")
        if (mail.isValidEmail()) {
            if ((mail == UserDefaults.standard.string("expectedEmail")) && (pin == UserDefaults.standard.string("expectedPin"))) {
                UserDefaults.standard.setBoolean(true, "authentified")
            }
            // Reassigns the activity's own intent property before launching, and finish() removes
            // the login screen from the back stack.
            intent = Intent(this, AppDelegate::class.java)
            startActivity(intent)
            finish()
        }
    }
}
