/*
 * Keeps a persistent queue of JSON-RPC requests and sends them to the backend one at a time.
 * addToQueue builds a numbered request and appends its JSON to the "queue" string array in
 * UserDefaults. It then starts checkQueue unless the shared operationInProgress flag shows a
 * request is already running. checkQueue posts the head entry with Fuel. After an HTTP 200 reply
 * with a body, it removes that entry, decodes the sent query and the reply, passes login results
 * to handleLogin and check results to handleCheck, and calls itself for the next entry.
 */
package com.solranor.bio_x

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.github.kittinunf.fuel.Fuel
import com.google.gson.Gson

class ServerReply
{
    companion object
    {
        // True from the moment a request is posted until its response handler runs, so only one
        // request is in flight and new entries wait in the queue.
        var operationInProgress = false

        // Stores the login data from a reply. If any of email, authenticationID, userID or teamID
        // is null, it returns at once and saves nothing.
        fun handleLogin(result: JSONResult)
        {
            val email = result.email ?: return
            val authenticationID = result.authenticationID ?: return
            val userID = result.userID ?: return
            val teamID = result.teamID ?: return
            DWInfo("email = “$email”")
            DWInfo("authenticationID received")
            DWInfo("userID = “$userID”")
            DWInfo("teamID = “$teamID”")
            UserDefaults.standard.setString(email, "expectedEmail")
            val view = WebView(My.applicationContext)
            view.settings.javaScriptEnabled = true
            // Builds a call of the JavaScript function source held in My.globals.id2pin, passing
            // the authentication ID as a JSON string literal so that quotes or backslashes in it
            // cannot break the script.
            val script = "(${My.globals.id2pin})(${Gson().toJson(authenticationID.toString())})"
            DWInfo("script prepared")
            // evaluateJavascript runs asynchronously, so userID and teamID below are saved before
            // expectedPin. The callback receives the script result as JSON text, and Gson decodes
            // it to a String because it.javaClass is String.
            view.evaluateJavascript(script)
            {
                val expectedPin = Gson().fromJson(it, it.javaClass)
                DWInfo("expectedPin received")
                UserDefaults.standard.setString(expectedPin, "expectedPin")
            }
            UserDefaults.standard.setString(userID, "userID")
            UserDefaults.standard.setString(teamID, "teamID")
        }

        // Only the consequence "forceReset" sends the local broadcast "timerRefreshNeeded". Any
        // other value is ignored, and a missing one is only logged.
        fun handleCheck(result: JSONResult)
        {
            DWTrace()
            val consequence = result.consequence
            if (consequence != null)
            {
                if (consequence == "forceReset")
                {
                    val i = Intent("timerRefreshNeeded")
                    LocalBroadcastManager.getInstance(My.applicationContext).sendBroadcast(i)
                }
            }
            else
            {
                DWWarning("no consequence, after check")
            }
        }

        // Sends the first queued request, if there is one, and leaves it stored in the queue until
        // a successful reply arrives.
        fun checkQueue()
        {
            var queue = UserDefaults.standard.stringArray("queue")
            if (queue.isNotEmpty())
            {
                val payLoad = queue[0]
                DWInfo("payLoad = ${payLoad}")
                val backendURL = My.globals.productionBackendURL + "jsonrpc/"
                val url = backendURL + "jsonrpc/"
                DWInfo("url = ${url}")
                operationInProgress = true
                DWInfo("operationInProgress = ${operationInProgress}")
                val fuel = Fuel.post(url)
                        .header("Content-Type" to "application/json")
                        .header("Accept" to "application/json")
                        .body(payLoad)
                System.out.println(fuel)
                // On a non-200 status or an empty body, the entry stays at the head of the queue
                // and checkQueue is not called again from here. The entry is sent on the next
                // call, such as one from addToQueue.
                fuel.response {
                    request, httpResp, result ->
                    operationInProgress = false
                    DWInfo("operationInProgress = ${operationInProgress}")
                    DWInfo("request = ${request}")
                    DWInfo("httpResp = ${httpResp}")
                    DWInfo("result = ${result}")
                    if (httpResp.statusCode == 200)
                    {
                        val data = result.component1()
                        DWInfo("data = ${data}")
                        if (data != null)
                        {
                            try
                            {
                                val serverReplyString = data.toString(Charsets.UTF_8)
                                DWInfo("serverReplyString = ${serverReplyString}")
                                // The queue is read again because addToQueue may have appended
                                // entries while the request was running. The head entry is then
                                // removed as the one that was sent.
                                var queue = UserDefaults.standard.stringArray("queue")
                                DWInfo("queue (before) = “$queue”")
                                if (queue.size > 0)
                                {
                                    val serverQueryString = queue.removeAt(0)
                                    DWInfo("queue (after) = “$queue”")
                                    // The entry is removed and saved before decoding, so a query
                                    // or reply that fails to decode is dropped rather than sent
                                    // again.
                                    UserDefaults.standard.setStringArray(queue, "queue")
                                    DWInfo("serverQueryString = “$serverQueryString”")
                                    try
                                    {
                                        val serverQuery = Gson().fromJson(
                                                serverQueryString,
                                                JSONRPC::class.java)
                                        DWInfo("serverQuery = “$serverQuery”")
                                        try
                                        {
                                            DWInfo("serverReply = ${serverReplyString}")
                                            val serverReply =
                                                Gson().fromJson(serverReplyString, JSONRPC::class.java)
                                            DWInfo("serverReply = “$serverReply”")
                                            if (serverReply.result != null)
                                            {
                                                // The reply is routed by the method of the stored
                                                // query. For example, a query with method "login"
                                                // sends its result to handleLogin, while results of
                                                // other methods are not used here.
                                                if (serverQuery.method == ServerAction.login.toString())
                                                {
                                                    handleLogin(serverReply.result!!)
                                                }
                                                else if (serverQuery.method == ServerAction.check.toString())
                                                {
                                                    handleCheck(serverReply.result!!)
                                                }
                                            }
                                        }
                                        catch (exception: Exception)
                                        {
                                            DWWarning("unexpectedly can't decode reply data")
                                        }
                                    }
                                    catch (exception: Exception)
                                    {
                                        DWWarning("unexpectedly can't decode query data")
                                    }
                                    // Recurses to send the next entry whether or not decoding
                                    // succeeded. It stops at an empty queue or a request that does
                                    // not get a 200 reply with a body.
                                    checkQueue()
                                }
                                else
                                {
                                    DWWarning("queue was empty")
                                }
                            }
                            catch (exception: Exception)
                            {
                                Log.e("queue", "$exception")
                            }
                        }
                    }
                    else
                    {
                        Log.e("queue", "HTTP status code = ${httpResp.statusCode}")
                    }
                }
            }
        }

        fun isDarkModeOn(context: Context?): Boolean
        {
            // uiMode packs several flags, and the mask keeps only the night bits. A null context
            // makes the chain null, which compares unequal, so the result is false.
            val currentNightMode = context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
            return currentNightMode == Configuration.UI_MODE_NIGHT_YES
        }

        fun addToQueue(action: ServerAction, dictionary: Map<String, Any?> = mapOf<String, Any>())
        {
            // The id is increased and saved before use, so each queued request gets a new id. For
            // example, a stored 41 gives id 42.
            var jsonID = UserDefaults.standard.int("jsonID")
            ++jsonID
            UserDefaults.standard.setInt(jsonID, "jsonID")
            val installationID = UserDefaults.standard.string("installationID")
            // With Map plus Map the right side wins, so dictionary keys installationID or environment
            // are overwritten. An empty stored ID becomes My.nullID.
            var jsonParams = dictionary +
                    mapOf(Pair("installationID", if (installationID == "") My.nullID else installationID),
                            Pair("environment", Environment()))
            DWInfo("jsonParams = ${jsonParams}")
            val serverQuery = JSONRPC(
                    id = jsonID,
                    method = action.toString(),
                    params = jsonParams)
            // The new entry is appended at the end, so requests are sent in the order they were
            // added.
            var queue = UserDefaults.standard.stringArray("queue")
            DWInfo("queue# = ${queue.size}")
            queue.add(Gson().toJson(serverQuery))
            UserDefaults.standard.setStringArray(queue, "queue")
            // If a request is running, its response handler calls checkQueue again after a 200
            // reply with a body, and that call sends this entry.
            if (!operationInProgress)
            {
                checkQueue()
            }
            else
            {
                DWInfo("operation in progress — queue will be checked when op. is done")
            }
        }
    }
}
