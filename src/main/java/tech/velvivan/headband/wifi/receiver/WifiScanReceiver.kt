/*
 * Ignores the intent, so the filter it is registered with decides what counts as scan results.
 */
package tech.velvivan.headband.wifi.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import tech.velvivan.headband.wifi.listener.WifiScanListener

class WifiScanReceiver(val listener: WifiScanListener) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        listener.onScanResultReady()
    }
}
