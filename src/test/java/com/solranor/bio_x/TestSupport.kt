package com.solranor.bio_x

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.stubs.BackendStub
import com.solranor.bio_x.stubs.CameraStub
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Shared by the tests: a backend stand-in on a free port that the app's globals point at, with the
 * app's process-wide singletons brought back to this test's fresh preferences.
 */
object TestSupport {
    fun startBackend(): BackendStub {
        val backend = BackendStub.start(0)
        My.globals = My.globals.copy(productionBackendURL = backend.url(), testBackendURL = backend.url())
        ServerReply.operationInProgress = false
        // A fresh broadcast manager, so receivers left registered by earlier tests hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        TestsManager.shared.reload()
        // No picture before the test sets one: the camera shows nothing.
        System.clearProperty(CameraStub.PROPERTY)
        return backend
    }

    /** Idles the main looper until condition holds or seconds pass; returns the condition. */
    fun waitFor(seconds: Double = 10.0, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return true
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
        return condition()
    }

    /** The main screen opened on the given tab, the user being already informed. */
    fun launchMain(tab: Int): ActivityController<AppDelegate> {
        UserDefaults.standard.setBoolean(true, "informed")
        UserDefaults.standard.setInt(tab, "lastTabBarTag")
        return Robolectric.buildActivity(AppDelegate::class.java).setup()
    }

    fun currentTab(activity: AppDelegate): Fragment = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment_activity_main)!!.childFragmentManager.fragments[0]
}
