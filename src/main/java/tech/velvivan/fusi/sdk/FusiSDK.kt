package tech.velvivan.fusi.sdk

import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tech.velvivan.focus1.DeviceInfo
import tech.velvivan.focus1.Focus1

object FusiSDK {
    /**
     * How long a search listens for the headbands' Wi-Fi modules.
     */
    private const val searchTime = 2000L

    /**
     * Probes the LAN as the tree's UDP discovery does and reports every headband that answered,
     * on the main thread.
     */
    @JvmStatic
    fun searchHeadbands(listener: OnFoundFusiHeadbandListener, errorListener: OnErrorListener) {
        MainScope().launch {
            try {
                var found = listOf<DeviceInfo>()
                withTimeoutOrNull(searchTime) { Focus1.searchDevices(500).collect { found = it } }
                listener.onFoundFusiHeadband(found.map {
                    FusiHeadband.createFusiHeadband(it.mac.lowercase(Locale.ENGLISH), it.name, it.ip)
                }.toMutableList())
            } catch (e: Exception) {
                errorListener.onError(FusiHeadbandError(e.message ?: e.toString()))
            }
        }
    }
}
