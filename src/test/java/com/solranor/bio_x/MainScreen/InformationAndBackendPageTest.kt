/*
 * Drives two web-view screens under Robolectric, with a backend stub started before each case and
 * stopped after it. The first case puts a new test into the launching intent as Gson JSON. It then
 * advances the main looper's clock in two steps and checks that the web view first loads a bundled
 * page and later loads a backend page built from the stub's base URL and the test's uuid. The
 * second case launches the main activity and walks the Information tab. It covers the forced first
 * page, storing the last product page's number in UserDefaults when leaving the tab, reopening
 * that page on return, and resetting to the first page on a re-tap.
 */
package com.solranor.bio_x.MainScreen

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.gson.Gson
import com.solranor.bio_x.AppDelegate
import com.solranor.bio_x.R
import com.solranor.bio_x.TestSupport
import com.solranor.bio_x.TestsManager
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The test's page on the backend and the Information tab's pages. */
@RunWith(RobolectricTestRunner::class)
class InformationAndBackendPageTest {
    private lateinit var backend: BackendStub
    /**
     * Base URL of the bundled Information pages; each product's page sits in a folder named by its
     * number, for example 102/index.html.
     */
    private val pages = "file:///android_asset/en/Information/"

    @Before fun setUp() { backend = TestSupport.startBackend() }
    @After fun tearDown() = backend.stop()

    @Test fun moreOnBackendShowsTheLocalPageThenTheTestsBackendPage() {
        val test = TestsManager.shared.newTest("1A101-0.8_1.2-0.7_1.1-20261217AB12", false, false)
        val intent = Intent(RuntimeEnvironment.getApplication(), TestMoreOnBackendOnlineActivity::class.java)
            .putExtra("test", Gson().toJson(test))
        val activity = Robolectric.buildActivity(TestMoreOnBackendOnlineActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val local = "file:///android_asset/en/Test/moreOnBackendOnline.html"
        // After 900 ms of main-looper time only the bundled page may have loaded; the case relies
        // on the switch to the backend page happening after this point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals(local, shadowOf(webView).lastLoadedUrl)
        // 300 ms more (1200 ms in total) must be enough for the backend page to replace the local
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The expected backend page is the stub's base URL, the jsonrpc/test/ path and the test's
        // uuid as the uuidID query parameter.
        val page = backend.url() + "jsonrpc/test/?uuidID=" + test.uuid
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
    }

    @Test fun informationTabShowsProductsPagesAndRemembersTheLastProductSeen() {
        val main = Robolectric.buildActivity(AppDelegate::class.java).setup().get()
        // Reads the URL the tab's web view last loaded, looking the view up again on each call.
        fun shown() = shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        // Idles the main looper after each click so the tab switch and any work it posts have run
        // before the next assertion.
        fun tap(id: Int) { main.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }

        // not informed yet: the Information tab is forced; three products -> the "many" page
        assertEquals(pages + "many.html", shown())
        // Showing the forced page also sets the "informed" flag, so later launches are not forced
        // onto this tab.
        assertTrue(UserDefaults.standard.boolean("informed"))
        // the user follows the link to product 102's page, then switches tab and comes back
        main.findViewById<WebView>(R.id.webview).loadUrl(pages + "102/index.html")
        shadowOf(Looper.getMainLooper()).idle()
        tap(R.id.navigation_timer)
        // Leaving the tab stores the product number taken from the page's folder:
        // ".../102/index.html" gives 102.
        assertEquals(102, UserDefaults.standard.int("lastSeenBIOK"))
        tap(R.id.navigation_information)
        assertEquals(pages + "102/index.html", shown())
        // On return the tab reloads the remembered page and runs JavaScript that starts with a
        // call to add(.
        assertTrue(shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript.startsWith("add("))
        // a product numbered with two digits
        main.findViewById<WebView>(R.id.webview).loadUrl(pages + "42/index.html")
        tap(R.id.navigation_timer)
        assertEquals(42, UserDefaults.standard.int("lastSeenBIOK"))
        tap(R.id.navigation_information)
        // re-tapping Information goes back to the first page
        tap(R.id.navigation_information)
        // A second tap on the already selected tab drops the remembered page and shows the "many"
        // page again.
        assertEquals(pages + "many.html", shown())
    }
}
