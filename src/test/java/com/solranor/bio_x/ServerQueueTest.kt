/*
 * Checks ServerReply's stored queue of backend calls. Entries are JSON strings in UserDefaults
 * "queue", each with a method and a rising id. They are sent one at a time, kept after a failed
 * send and removed after a successful one. The cases also cover how login and check replies update
 * storage and broadcasts. Each case runs against a fresh BackendStub; queue() reads the stored
 * list and sent() waits until it drains.
 */
package com.solranor.bio_x

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solranor.bio_x.UserDefaults.UserDefaults.Companion.standard
import com.solranor.bio_x.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ServerQueueTest {
    private lateinit var backend: BackendStub

    @Before fun start() { backend = TestSupport.startBackend() }
    @After fun stop() { backend.stop() }

    private fun queue() = standard.stringArray("queue")
    private fun sent() = TestSupport.waitFor { queue().isEmpty() }
    /**
     * filterValues drops a null email, so login(null) sends no "email" key.
     */
    private fun login(email: String?) = ServerReply.addToQueue(ServerAction.login,
        mapOf("email" to email, "userID" to My.nullID, "teamID" to My.nullID).filterValues { it != null })

    // Queued in UserDefaults "queue", sent one at a time in order, removed on HTTP 200.
    @Test fun queuedCallsAreSentOneAtATimeInOrder() {
        ServerReply.addToQueue(ServerAction.install)
        login("eve@example.org")
        ServerReply.addToQueue(ServerAction.check, mapOf("userID" to My.nullID))
        val stored = queue().map { JSONObject(it) }
        assertEquals(listOf("install", "login", "check"), stored.map { it.getString("method") })
        // Ids count up from 1 in the fresh store.
        assertEquals(listOf(1, 2, 3), stored.map { it.getInt("id") })
        // The next entry goes only once the main looper has handled the first reply.
        val end = System.currentTimeMillis() + 10_000
        // Poll up to 10 s for the first call, then wait 300 ms without idling the main looper:
        // still only one call has gone out and all three entries remain.
        while (backend.calls().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
        assertEquals(1, backend.calls().size)
        assertEquals(3, queue().size)
        assertTrue(sent())
        // Once drained, the backend has seen the three methods in the order they were queued.
        assertEquals(listOf("install", "login", "check"), backend.calls().map { it.method })
    }

    // A failed send keeps the entry; the next checkQueue (here from a new call) sends it first.
    @Test fun failedSendKeepsTheEntry() {
        // With the stub stopped, the send fails, and the wait is for the attempt to end.
        backend.stop()
        ServerReply.addToQueue(ServerAction.install)
        assertTrue(TestSupport.waitFor { !ServerReply.operationInProgress })
        assertEquals(listOf("install"), queue().map { JSONObject(it).getString("method") })
        backend = TestSupport.startBackend()
        // Queuing a new call starts the queue again, which sends the waiting install before the
        // check.
        ServerReply.addToQueue(ServerAction.check, mapOf("userID" to My.nullID))
        assertTrue(sent())
        assertEquals(listOf("install", "check"), backend.calls().map { it.method })
    }

    // A login error reply stores nothing (and the queue moves on); a good reply is stored.
    @Test fun loginReplyIsStored() {
        login(null)
        assertTrue(sent())
        ShadowLooper.idleMainLooper()
        // Joining the three strings gives "" only if every one of them is empty.
        assertEquals("", standard.string("expectedEmail") + standard.string("userID") + standard.string("expectedPin"))
        login("fay@example.org")
        // The pin is the last field waited on before the stored fields are compared with the
        // stub's record for that user.
        assertTrue(TestSupport.waitFor { standard.string("expectedPin").isNotEmpty() })
        val user = backend.users()["fay@example.org"]!!
        assertEquals("fay@example.org", standard.string("expectedEmail"))
        assertEquals(user.userID, standard.string("userID"))
        assertEquals(user.teamID, standard.string("teamID"))
        assertEquals(user.pin(), standard.string("expectedPin"))
    }

    // check: consequence forceReset broadcasts timerRefreshNeeded, none does not.
    @Test fun checkReplyForceResetRefreshes() {
        val lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
        var refreshes = 0
        val receiver = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { refreshes++ } }
        lbm.registerReceiver(receiver, IntentFilter("timerRefreshNeeded"))
        // GlobalTimerManager broadcasts timerRefreshNeeded every second from its own thread; holding
        // the manager's lock keeps those out while the replies are handled on this thread.
        val lock = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }.get(lbm)!!
        try {
            synchronized(lock) {
                // Pending broadcasts are handled first and the count is reset, so only the reply's
                // own broadcast is counted.
                ShadowLooper.idleMainLooper()
                refreshes = 0
                // A userID the stub never issued gets the forceReset reply, which sends one
                // refresh.
                ServerReply.addToQueue(ServerAction.check, mapOf("userID" to "NEVER-ISSUED"))
                assertTrue(sent())
                ShadowLooper.idleMainLooper()
                assertEquals(1, refreshes)

                login("gus@example.org")
                assertTrue(TestSupport.waitFor { standard.string("userID").isNotEmpty() })
                // An issued userID gets consequence none, so the count stays at 1.
                ServerReply.addToQueue(ServerAction.check, mapOf("userID" to standard.string("userID")))
                assertTrue(sent())
                ShadowLooper.idleMainLooper()
                assertEquals("check", backend.calls().last().method)
                assertEquals(1, refreshes)
            }
        } finally {
            // Unregistering sits in finally so a failed assertion leaves no receiver behind for
            // later cases.
            lbm.unregisterReceiver(receiver)
        }
    }
}
