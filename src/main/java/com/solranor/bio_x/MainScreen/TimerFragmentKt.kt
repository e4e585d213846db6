@file:JvmName("TimerFragmentKt")

package com.solranor.bio_x.MainScreen

import com.google.gson.Gson

/**
 * Visible only in this file; Gson instances can be shared across threads.
 */
private val gson = Gson()
