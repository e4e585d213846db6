/*
 * Drives the start-up and login screens under Robolectric, with a BackendStub started before and
 * stopped after each test. It checks the screen each one starts next, the values left in
 * UserDefaults.standard and the calls the backend received. Backend traffic leaves through a
 * persisted "queue" and arrives asynchronously, so checks on it poll TestSupport.waitFor, while
 * screen changes are read from started-activity intents.
 */
package com.solranor.bio_x

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import com.solranor.bio_x.LoginScreen.LoginActivity
import com.solranor.bio_x.SwitchScreen.SwitchScreenActivity
import com.solranor.bio_x.UserDefaults.UserDefaults.Companion.standard
import com.solranor.bio_x.WelcomeScreen.WelcomeActivity
import com.solranor.bio_x.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchAndLoginTest {
    private lateinit var backend: BackendStub

    @Before fun start() { backend = TestSupport.startBackend() }
    @After fun stop() { backend.stop() }

    /**
     * setup runs the activity through create, start and resume, so its launch logic has run on
     * return.
     */
    private fun <T : Activity> launch(c: Class<T>): T = Robolectric.buildActivity(c).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next start, or null
     * when there is none.
     */
    private fun nextScreen(a: Activity): String? = shadowOf(a).nextStartedActivity?.component?.className

    private fun queueSent() = TestSupport.waitFor { standard.stringArray("queue").isEmpty() }

    // First run -> installationID, `install` at the backend, Welcome; then Login; then main screen.
    @Test fun launchPicksTheFirstScreen() {
        val first = launch(SwitchScreenActivity::class.java)
        val id = standard.string("installationID")
        assertTrue(id.isNotEmpty())
        assertEquals(My.nullID, standard.string("userID"))
        assertEquals(WelcomeActivity::class.java.name, nextScreen(first))
        assertTrue(first.isFinishing)
        // install reaches the stub asynchronously, so the test polls instead of asserting at once.
        assertTrue(TestSupport.waitFor { backend.installations().containsKey(id) })

        standard.setBoolean(true, "welcomed")
        // Each launch is a fresh activity reading the flags: welcomed alone leads to Login, and
        // welcomed with authentified leads to AppDelegate.
        assertEquals(LoginActivity::class.java.name, nextScreen(launch(SwitchScreenActivity::class.java)))
        standard.setBoolean(true, "authentified")
        assertEquals(AppDelegate::class.java.name, nextScreen(launch(SwitchScreenActivity::class.java)))
        assertEquals(id, standard.string("installationID"))
        assertTrue(queueSent())
        // Three launches sent install once, with the same installationID kept throughout.
        assertEquals(1, backend.calls().count { it.method == "install" })

        // Welcomed by a version before the clean-up flag: everything is wiped and onboarding restarts.
        standard.removeObject("cleanedForVersion1dot9")
        val again = launch(SwitchScreenActivity::class.java)
        assertEquals(WelcomeActivity::class.java.name, nextScreen(again))
        assertFalse(standard.boolean("authentified"))
        // The wipe makes a new installationID, which is registered as a second installation.
        assertNotEquals(id, standard.string("installationID"))
        assertTrue(TestSupport.waitFor { backend.installations().size == 2 })
    }

    // The page's continue button calls NativeJavascriptInterface.postMessage.
    @Test fun welcomeContinueOpensLogin() {
        val welcome = launch(WelcomeActivity::class.java)
        val webView = welcome.findViewById<WebView>(R.id.web_view)
        val page = "en/Welcome/index.html"
        assertEquals("file:///android_asset/$page", shadowOf(webView).lastLoadedUrl)
        val html = welcome.assets.open(page).bufferedReader().readText()
        // Takes the first button's onclick attribute from the page source.
        val onclick = Regex("<button[^>]*onclick=\"([^\"]*)\"").find(html)!!.groupValues[1]
        // &amp; is decoded last, so "&amp;quot;" becomes "&quot;" rather than a quote.
        webView.evaluateJavascript(onclick.replace("&quot;", "\"").replace("&amp;", "&"), null)
        // The page's message reaches the app asynchronously, so the flag is polled.
        assertTrue(TestSupport.waitFor { standard.boolean("welcomed") })
        assertEquals(LoginActivity::class.java.name, nextScreen(welcome))
        assertTrue(welcome.isFinishing)
    }

    private class LoginScreen(val activity: LoginActivity) {
        val email: EditText = activity.findViewById(R.id.user_email)
        val pin: EditText = activity.findViewById(R.id.user_pin)
        /** Types the e-mail and moves on to the PIN field. */
        fun typeEmail(text: String) { email.requestFocus(); email.setText(text); pin.requestFocus() }
    }

    private fun loggedInScreen(mail: String): Pair<LoginScreen, BackendStub.User> {
        standard.setBoolean(true, "welcomed")
        val screen = LoginScreen(launch(LoginActivity::class.java))
        // The address is padded and uppercased, and the checks below expect it stored trimmed and
        // lowercase, the form the stub's users are keyed by.
        screen.typeEmail(" ${mail.uppercase()} ")
        // expectedPin comes from the login reply, so its arrival shows the round trip finished.
        assertTrue(TestSupport.waitFor { standard.string("expectedPin").isNotEmpty() })
        return screen to backend.users()[mail]!!
    }

    // An invalid e-mail is refused; a valid one queues `login`, whose reply gives the PIN.
    @Test fun loginWithTheRightPinOpensTheMainScreen() {
        standard.setBoolean(true, "welcomed")
        val screen = LoginScreen(launch(LoginActivity::class.java))
        screen.typeEmail("ann.example.org")
        // Waiting for the queue to drain first shows that the missing login call is not just still
        // pending.
        assertTrue(queueSent())
        assertEquals("", standard.string("email"))
        assertTrue(backend.calls().none { it.method == "login" })
        assertEquals(null, nextScreen(screen.activity))

        val (logged, user) = loggedInScreen("ann@example.org")
        val login = backend.calls().single { it.method == "login" }
        // The login call goes out before any user is known, so it carries nullID.
        assertEquals(My.nullID, login.params["userID"])
        assertEquals("ann@example.org", standard.string("email"))
        assertEquals("ann@example.org", standard.string("expectedEmail"))
        assertEquals(user.userID, standard.string("userID"))
        assertEquals(user.teamID, standard.string("teamID"))
        assertEquals(user.pin(), standard.string("expectedPin"))

        logged.pin.setText(user.pin())
        // The done action on the PIN field submits, and the result is checked at once, without
        // polling.
        logged.pin.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(standard.boolean("authentified"))
        assertEquals(AppDelegate::class.java.name, nextScreen(logged.activity))
    }

    // Leaving with a wrong PIN opens the main screen in demonstration mode (not authentified).
    @Test fun leavingWithAWrongPinOpensDemonstrationMode() {
        val (screen, user) = loggedInScreen("bob@example.org")
        // Adds one to the last digit modulo 10, so "123459" becomes "123450": always a different
        // PIN of the same length.
        val wrong = user.pin().dropLast(1) + ((user.pin().last() - '0' + 1) % 10)
        screen.pin.setText(wrong)
        val now = SystemClock.uptimeMillis()
        val button = screen.activity.findViewById<android.view.View>(R.id.login_continue)
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Only ACTION_DOWN was sent; the main looper then runs 1.1 seconds of delayed work before
        // the next screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(AppDelegate::class.java.name, nextScreen(screen.activity))
        assertFalse(standard.boolean("authentified"))
        // Even a wrong PIN is stored under "pin".
        assertEquals(wrong, standard.string("pin"))
    }
}
