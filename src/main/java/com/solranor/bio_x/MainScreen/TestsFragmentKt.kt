@file:JvmName("TestsFragmentKt")

package com.solranor.bio_x.MainScreen

import com.google.gson.Gson

/**
 * Shared within the module; this fragment encodes and decodes through this instance.
 */
internal val gson = Gson()
