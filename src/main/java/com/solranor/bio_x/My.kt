package com.solranor.bio_x

import android.app.Application
import android.content.Context

/**
 * The application: keeps the application context and this build's globals for every other class.
 */
class My : Application() {

    override fun onCreate() {
        super.onCreate()
        My.applicationContext = this
        // The backend address is a setting: the backend_url string resource.
        val backendURL = getString(R.string.backend_url)
        globals = Globals(
            clothingName = "Huve Check",
            clothingID = 1,
            clothing = BuildConfig.FLAVOR,
            title = "Item #{{item}}",
            productionBackendURL = backendURL,
            testBackendURL = backendURL,
            dummyQRContents = arrayOf("1A101-0.8_1.2-0.7_1.1-20261217AB12"),
            id2pin = "function (id) { var n = 0; for (var i = 0; i < id.length; i++) { n = (n * 31 + id.charCodeAt(i)) % 1000000; } return ('00000' + n).slice(-6); }",
            publishedResult = mapOf(
                "testID" to ".uuid",
                "result" to ".analysisResult.rawResult",
                "value" to ".analysisResult.quantitativeResult",
                "targetID" to ".targetID"
            )
        )
    }

    companion object {
        lateinit var applicationContext: Context
        lateinit var globals: Globals
        /** Sent wherever no ID is known yet. */
        const val nullID = "00000000-0000-0000-0000-000000000000"
    }
}
