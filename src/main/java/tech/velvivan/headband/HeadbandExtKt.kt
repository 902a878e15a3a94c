/*
 * Helpers that answer questions about the active or configured headband from the current Wi-Fi
 * connection, HeadbandManager and stored preferences.
 */
@file:JvmName("HeadbandExtKt")

package tech.velvivan.headband

import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.focusheadband.isContacted
import tech.velvivan.focusheadband.isLowPower
import tech.velvivan.headband.deprecated.HeadbandWrapper
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headband.wifi.WifiController

const val HEADBAND_NAME_PREFIX = "Focus_Zen_"
const val HEADBAND_NAME_PREFIX_NAME = "F1NOW"
const val HEADBAND_NAME_PREFIX_SSID = "Focus_Now_"

/**
 * True when the current SSID contains the Focus_Now_ prefix, and false when there is no connection
 * info.
 */
fun isApModel() = WifiController.getConnectionInfo()?.ssid?.contains(HEADBAND_NAME_PREFIX_SSID) ?: false

val handleHeadband: IFocusHeadband?
    get() = HeadbandManager.headband
/**
 * Legacy record under the key "configured headband"; configureHeadband moves it into SP and
 * deletes it.
 */
val configuredHeadbandRecord: HeadbandWrapper?
    get() = PreferenceUtil.getObj<HeadbandWrapper>(appContext, "configured headband", HeadbandWrapper::class.java)

/**
 * MOCK_ATTENTION forces true without any stored headband.
 */
fun hasHeadbandConfigured(): Boolean = hasConfigureHeadband() || MOCK_ATTENTION


val isSameSsid: Boolean
    /**
     * With no stored SSID this is true; otherwise it compares the stored SSID with the current
     * one.
     */
    inline get() = configureSsid.let { it.isEmpty() || WifiController.getCurrentSsid() == it }

val GlobalHeadband.isNormal: Boolean
    get() = state.isContacted && !isLowPower
