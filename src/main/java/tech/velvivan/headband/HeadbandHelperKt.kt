/*
 * Keeps the configured headband as Gson JSON in SP, with an in-memory cache in front of it. A read
 * that finds no usable JSON falls back to the legacy preference record, writes it into SP and
 * deletes the old entry. The setter updates the cache and SP together.
 */
@file:JvmName("HeadbandHelperKt")

package tech.velvivan.headband

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import tech.velvivan.commonlib.util.SP
import tech.velvivan.commonlib.util.Utils
import tech.velvivan.headband.deprecated.PreferenceUtil

import timber.log.Timber

const val KEY_CONFIGURE_HEADBAND = "configure_headband"
const val KEY_CONFIGURE_SSID = "configure_ssid"

/**
 * Needs a non-empty MAC, which is stricter than hasConfigureHeadband(), where any record counts.
 */
fun isHeadbandConfigured(): Boolean {
    return !configureHeadband?.mac.isNullOrEmpty()
}

/**
 * Filled only after JSON is parsed from SP or after a value is set, not by the migration itself.
 */
private var cacheHeadband: ConfigureHeadband? = null

var configureHeadband: ConfigureHeadband?
    get() {
        var headband = cacheHeadband
        if (headband == null) {
            // Moves a headband saved in the legacy preference record into SP
            val loadConfigureHeadband = {
                configuredHeadbandRecord?.let {
                    ConfigureHeadband(it.name, it.mac, it.ip, TYPE_FUSI).apply {
                        SP.edit { putString(KEY_CONFIGURE_HEADBAND, Gson().toJson(this@apply)) }
                        // The SSID moves along with the record, and a null SSID becomes empty.
                        configureSsid = it.ssid.orEmpty()
                        PreferenceUtil.remove(Utils.app, "configured headband")
                    }
                }
            }
            try {
                val headbandJson = SP.getString(KEY_CONFIGURE_HEADBAND, null)
                headband =
                        if (headbandJson != null) {
                            // A non-null parse result is cached; if JSON parses to null, the
                            // legacy record is tried next.
                            Gson().fromJson<ConfigureHeadband?>(headbandJson, ConfigureHeadband::class.java)
                                .also { cacheHeadband = it }
                                ?: loadConfigureHeadband()
                        } else {
                            // After a migration the cache is still empty, but the JSON just
                            // written lets the next read parse it and cache it.
                            loadConfigureHeadband()
                        }
            } catch (e: JsonSyntaxException) {
                Timber.e(e)
                // Bad JSON is only overwritten if a legacy record exists; otherwise the read
                // returns null.
                headband = loadConfigureHeadband()
            }
        }
        return headband
    }
    set(value) {
        Timber.d("set headband $value")
        cacheHeadband = value
        if (value != null) {
            Timber.d("to set value $value")
            SP.edit { putString(KEY_CONFIGURE_HEADBAND, Gson().toJson(value)) }
        } else {
            Timber.d("to set value2 $value")
            // Clearing also empties the cache, so the next read looks in SP again and then in the
            // legacy record.
            SP.edit { putString(KEY_CONFIGURE_HEADBAND, null) }
        }
    }

var configureSsid: String
    get() = SP.getString(KEY_CONFIGURE_SSID, "").orEmpty()
    set(value) = SP.edit { putString(KEY_CONFIGURE_SSID, value) }

fun hasConfigureHeadband(): Boolean {
    return configureHeadband != null
}
