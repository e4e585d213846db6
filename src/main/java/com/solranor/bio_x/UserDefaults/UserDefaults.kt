/*
 * Typed key-value storage over the private SharedPreferences file "UserDefaults" of the app
 * context, reached through the shared companion instance `standard`. Every accessor looks the
 * preferences up again and then either reads with a fixed default or writes through an editor that
 * is applied asynchronously. Scalars map directly to SharedPreferences types. String arrays are
 * stored as org.json array text, and maps and Test lists as Gson JSON strings. A missing key reads
 * as false, 0, 0.0f, "" or an empty collection, so an unset key cannot be told apart from a stored
 * default.
 */
package com.solranor.bio_x.UserDefaults

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import com.solranor.bio_x.My
import com.solranor.bio_x.Test
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONException

class UserDefaults : AppCompatActivity() {

    companion object {
        /**
         * This is a single mutable instance that every caller reaches through the companion
         * import.
         */
        var standard = Standard()
    }

    class Standard {

        /**
         * This clears every key in the file, including the launch flags and IDs.
         */
        fun removePersistentDomain() {
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
        }
        fun removeObject(forKey: String?) {
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.edit()?.remove(forKey)?.apply()
        }
        fun setBoolean(value: Boolean, forKey: String?) {
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.edit()?.putBoolean(forKey, value)?.apply()
        }
        fun boolean(forKey: String?): Boolean {
            // The elvis operator returns false if the preferences lookup yields null. A stored
            // false and a missing key look the same.
            return My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.getBoolean(forKey, false) ?: false
        }
        fun setInt(value: Int, forKey: String?) {
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.edit()?.putInt(forKey, value)?.apply()
        }
        fun int(forKey: String?): Int {
            return My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.getInt(forKey, 0) ?: 0
        }
        fun setFloat(value: Float, forKey: String?) {
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.edit()?.putFloat(forKey, value)?.apply()
        }
        fun float(forKey: String?): Float {
            return My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.getFloat(forKey, 0.0f) ?: 0.0f
        }
        fun setString(value: String, forKey: String?) {
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.edit()?.putString(forKey, value)?.apply()
        }
        fun string(forKey: String?): String {
            // A missing key gives "". The caller can tell this apart from a real value only when
            // "" is never stored on purpose.
            return My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.getString(forKey, "") ?: ""
        }
        fun setStringArray(value: ArrayList<String>, forKey: String?) {
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.apply {
                val jArray = JSONArray()
                // Each element is put in order. For example, ["a","b"] is stored as the text
                // ["a","b"].
                for (i in 0 until value.size) jArray.put(value[i])
                edit().putString(forKey, jArray.toString()).apply()
            }
        }
        fun stringArray(forKey: String?): ArrayList<String> {
            val urls = ArrayList<String>()
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.apply {
                // A missing key parses as an empty array. Invalid text throws inside the JSONArray
                // constructor, which is logged, and an empty list is returned.
                val jsonString = getString(forKey, "[]")
                try {
                    val jArray = JSONArray(jsonString)
                    for (i in 0 until jArray.length()) urls.add(jArray.optString(i))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return urls
        }
        fun setStringMap(value: Map<String, String>, forKey: String?) {
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.apply {
                edit().putString(forKey, Gson().toJson(value)).apply()
            }
        }
        fun stringMap(forKey: String?): Map<String, String> {
            // The default "{}" gives an empty map. This method has no try block, so a Gson parse
            // error reaches the caller.
            var result : Map<String, String> = mapOf()
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.apply {
                val type = object : TypeToken<Map<String, String>>() {}.type
                result = Gson().fromJson(getString(forKey, "{}"), type)
            }
            return result
        }
        fun setTests(value: List<Test>, forKey: String?) {
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.apply {
                // Gson writes the fields of each Test by reflection, so renaming a field changes
                // the stored JSON and old entries no longer match.
                edit().putString(forKey, Gson().toJson(value)).apply()
            }
        }
        fun tests(forKey: String?): MutableList<Test> {
            var result: MutableList<Test> = ArrayList()
            My.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)?.apply {
                try {
                    // The TypeToken lets elements be null. If parsing throws, the error is logged
                    // and the empty ArrayList from above is returned.
                    result = Gson().fromJson(getString(forKey, "[]"), object : TypeToken<List<Test?>?>() {}.type)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return result
        }

    }
}
