/*
 * Singleton that starts when shared is first accessed, then posts a local "timerRefreshNeeded"
 * broadcast every second so receivers can refresh.
 */
package com.solranor.bio_x

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Timer
import kotlin.concurrent.timerTask

class GlobalTimerManager private constructor() {
    companion object { val shared: GlobalTimerManager = GlobalTimerManager() }
    private val refreshTimer: Timer = Timer()
    init {
        // Broadcasts a refresh tick every second
        refreshTimer.scheduleAtFixedRate(timerTask {
            // Runs on the Timer's own thread; My.applicationContext must be set by the first tick,
            // one second after start, or the !! throws.
            LocalBroadcastManager.getInstance(My.applicationContext!!).sendBroadcast(
                Intent("timerRefreshNeeded")
            )
        }, 1000, 1000)
    }
}
