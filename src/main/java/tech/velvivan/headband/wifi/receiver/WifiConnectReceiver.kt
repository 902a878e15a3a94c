/*
 * Turns Wi-Fi broadcasts and a timer into a connect outcome for the listener. Once registered for
 * supplicant-state and network-state broadcasts, it expects activateConnectTimer to have run,
 * which starts a one-shot delayed emission and keeps its Disposable in the shared disposable
 * field. A broadcast showing the target ssid connected, checked with
 * WifiController.isAlreadyConnected, cancels that timer and reports success. Otherwise, when the
 * delay ends, the timer checks the connection itself and reports success or failure.
 */
package tech.velvivan.headband.wifi.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.util.Log

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headband.wifi.listener.WifiConnectListener

/**
 * timeout is in milliseconds and is read only inside activateConnectTimer, so changing it later
 * does not alter a timer already running.
 */
class WifiConnectReceiver(val listener: WifiConnectListener, val ssid: String, var timeout: Long = 3000) : BroadcastReceiver() {

    /**
     * Assigned in the timer's onSubscribe; dispose() reads it, so activateConnectTimer must be
     * called before any broadcast arrives.
     */
    private lateinit var disposable: Disposable

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent!!.action) {
            WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {
                Log.i(TAG, "action is SUPPLICANT_STATE_CHANGED_ACTION")
                val state: SupplicantState? = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)
                val error: Int = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                // A broadcast without a new state cancels the timer and fails at once.
                if (state == null) {
                    dispose()
                    listener.onWifiConnectFailed()
                    return
                }
                when (state) {
                    // Either state counts only if the current network already matches ssid; if
                    // not, nothing is reported and the attempt goes on.
                    SupplicantState.COMPLETED, SupplicantState.FOUR_WAY_HANDSHAKE -> {
                        if (WifiController.isAlreadyConnected(ssid)) {
                            dispose()
                            listener.onWifiConnectSuccess()
                        }
                    }
                    SupplicantState.DISCONNECTED -> {
                        // EXTRA_SUPPLICANT_ERROR defaults to -1 when absent, so only an explicit
                        // authentication error reports a bad key.
                        if (error == WifiManager.ERROR_AUTHENTICATING) {
                            listener.onAuthKeyFailed()
                        } else {
                            listener.onWifiConnectFailed()
                        }
                    }
                    else -> {
                        // Intermediate states such as SCANNING or ASSOCIATING report nothing: the
                        // attempt is still going, and the timer decides if nothing else does.
                    }
                }
            }
            WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                Log.i(TAG, "action is NETWORK_STATE_CHANGED_ACTION")

                // Any network-state broadcast triggers the same ssid check, whatever the intent
                // carries.
                if (WifiController.isAlreadyConnected(ssid)) {
                    dispose()
                    listener.onWifiConnectSuccess()
                }
            }
        }
    }

    fun setTimeOut(time: Long) {
        timeout = time
    }

    // Reports the connection result once the timeout has elapsed.
    fun activateConnectTimer(): WifiConnectReceiver {
        // The source emits one value and never completes. delay shifts it by timeout ms, 3000 by
        // default, and observeOn delivers onNext on the main thread, where the listener is called.
        Observable.create(ObservableOnSubscribe<Long> { emitter ->
            emitter.onNext(1)
        }).delay(timeout, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: Long) {
                        Log.i(TAG, "connect time out ")
                        if (WifiController.isAlreadyConnected(ssid)) {
                            listener.onWifiConnectSuccess()
                        } else {
                            listener.onWifiConnectFailed()
                        }
                        disposable.dispose()
                    }

                    override fun onError(e: Throwable) {
                    }
                })
        return this
    }

    private fun dispose() {
        // The guard avoids disposing twice, e.g. when onNext has already disposed after reporting.
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

    companion object {
        private const val TAG = "WifiConnectReceiver"
    }
}
