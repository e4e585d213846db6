/*
 * Snapshots OS, app, theme, locale, device and activation settings into one record, with each
 * default read from Build, My, UserDefaults and Locale at construction time.
 */
package com.solranor.bio_x

import android.os.Build
import com.solranor.bio_x.Extras.getDeviceName
import com.solranor.bio_x.Extras.hashString
import com.solranor.bio_x.ServerReply.Companion.isDarkModeOn
import com.solranor.bio_x.UserDefaults.UserDefaults
import java.util.Locale

/**
 * Defaults are evaluated for each instance, so every new Environment() captures the current time
 * and state; mode is "activated" only when "authentified" is true.
 */
data class Environment(
    val os: String = "android",
    val version: String? = Build.VERSION.RELEASE,
    val clothing: String = My.globals.clothing,
    val appearance: String = if (isDarkModeOn(My.applicationContext)) "dark" else "light",
    val country: String = UserDefaults.standard.string("country"),
    val locale: String = Locale.getDefault().toLanguageTag(),
    val language: String = My.applicationContext.getString(R.string.language_id),
    val machine: String? = getDeviceName(),
    val milliStamp: String = System.currentTimeMillis().toString(),
    val mode: String = if (UserDefaults.standard.boolean("authentified")) "activated" else "demonstration"
) {
    /**
     * SHA-256 over a fixed prefix, the stored installationID and this milliStamp, so it changes
     * with each stamp; as a body property it is left out of equals, hashCode and toString.
     */
    val check: String = hashString("SHA-256", "solranor${UserDefaults.standard.string("installationID")}$milliStamp)")
    val app : String = BuildConfig.VERSION_NAME
}
