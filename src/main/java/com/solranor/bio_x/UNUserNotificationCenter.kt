/*
 * Describes a notification scheduler built on an Android Handler. The ReferenceItem stored under a
 * Long ID in referencesMap is the token of that ID's Handler callbacks. Implementers supply
 * scheduling for each test and rescheduling for all tests.
 */
package com.solranor.bio_x

import android.os.Handler

interface UNUserNotificationCenter
{
    class ReferenceItem(milliStamp: Long)

    var handler: Handler
    var referencesMap: MutableMap<Long, ReferenceItem>

    abstract fun prepareNotificationFor(test: Test)

    fun removeAllPendingNotificationRequests()
    {
        DWTrace("removeAllPendingNotificationRequests")
        // A null token removes every callback and message in the handler, not only tracked ones.
        handler.removeCallbacksAndMessages(null)
        referencesMap = mutableMapOf<Long, ReferenceItem>()
    }

    fun removePendingNotificationRequests(withIdentifiers: LongArray)
    {
        DWTrace("removePendingNotificationRequests")
        for (ID in withIdentifiers)
        {
            DWTrace("removePendingNotificationRequests '$ID'")
            // Matching uses the stored token. An unknown ID has none, and nothing is removed.
            referencesMap[ID]?.let { handler.removeCallbacksAndMessages(it) }
            referencesMap.remove(ID)
        }
    }

    abstract fun rescheduleNotificationForAllTests()
}
