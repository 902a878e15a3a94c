/*
 * Reads and writes one private SharedPreferences file. String, Int, Boolean, Float and Long go
 * through their own typed setters, and any other value is serialized to a JSON string that getObj
 * parses back into a given class.
 */
package tech.velvivan.headband.deprecated

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * The legacy preference store: plain values by their own type, any other object as Gson JSON.
 */
object PreferenceUtil {
    private const val FILE_NAME = "share_data"

    /**
     * Each call looks the file up again by name, so the object keeps no Context between calls.
     */
    private fun sp(context: Context): SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun put(context: Context, key: String, value: Any) {
        val editor = sp(context).edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, Gson().toJson(value))
        }
        // apply commits to disk asynchronously, but a read right after already sees the new value
        // in memory.
        editor.apply()
    }

    /**
     * The default's type picks the stored type read.
     */
    fun get(context: Context, key: String, defaultObject: Any): Any? {
        val sp = sp(context)
        // A default of any other type, such as a Double or a Gson-stored object, yields null
        // rather than a stored value.
        return when (defaultObject) {
            is String -> sp.getString(key, defaultObject)
            is Int -> sp.getInt(key, defaultObject)
            is Boolean -> sp.getBoolean(key, defaultObject)
            is Float -> sp.getFloat(key, defaultObject)
            is Long -> sp.getLong(key, defaultObject)
            else -> null
        }
    }

    fun <T> getObj(context: Context, key: String, clazz: Class<T>): T? =
        sp(context).getString(key, null)?.let { Gson().fromJson(it, clazz) }

    fun remove(context: Context, key: String) {
        sp(context).edit().remove(key).apply()
    }
}
