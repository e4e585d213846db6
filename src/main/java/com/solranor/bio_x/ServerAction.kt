/*
 * Lists the actions sent to the server. SerializedName makes Gson write and read each constant
 * under the same lowercase name.
 */
package com.solranor.bio_x

import com.google.gson.annotations.SerializedName

enum class ServerAction
{
    // addToQueue uses toString() of a constant as the JSON-RPC method, and checkQueue compares the
    // stored method against these strings.
    @SerializedName("none")
    none,
    @SerializedName("install")
    install,
    @SerializedName("login")
    login,
    @SerializedName("start")
    start,
    @SerializedName("update")
    update,
    @SerializedName("picture")
    picture,
    @SerializedName("result")
    result,
    @SerializedName("delete")
    delete,
    @SerializedName("expired")
    expired,
    @SerializedName("done")
    done,
    @SerializedName("certificate")
    certificate,
    @SerializedName("check")
    check,
    @SerializedName("reset")
    reset
}
