/*
 * Plays an instructional video on powering on the headband and, when the user taps begin, walks
 * them through location services, location and Wi-Fi permissions and Wi-Fi being switched on, then
 * opens BridgeBuilderAPActivity and closes itself. Location services are checked first; if they
 * are off, the system settings screen is opened, and onActivityResult re-checks them before asking
 * for permissions. The progress poller, the completion listener and the permission request all
 * share compositeDisposable, which onDestroy clears. playReady carries the playing state from
 * onPause to onResume.
 */
package tech.velvivan.focusnow2.bridge

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast

import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_bridge_builder2.*

import tech.velvivan.commonlib.addTo
import tech.velvivan.focusnow2.BaseActivity
import tech.velvivan.focusnow2.video.proxyUri
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headband.appContext
import tech.velvivan.headband.utility.NetworkUtil
import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headband.wifi.listener.WifiStateListener
import tech.velvivan.headbanddemo.R
import tech.velvivan.videoplayer.DefaultPlayerFactory
import tech.velvivan.videoplayer.IPlayer

class BridgeBuilderActivity : BaseActivity() {

    /**
     * Written only in onPause and read in onResume; it starts false, so a first resume relies on
     * the play request made in onCreate.
     */
    private var playReady = false
    /**
     * Clearing this in onDestroy stops the 40 ms poller and the listeners, which would otherwise
     * keep touching views after the screen is gone.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bridge_builder2)
        btn_begin.setOnClickListener {
            handlePermission()
        }
        cs_nav_bar.setOnClickListener {
            finish()
        }


        tv_tip.text = "长按电源按钮直至5个灯全部亮起，头环已开机"
        video_view.player.setDataSource(
            "http://resources.example/ToC/courses/C81E728D9D4C2F636F067F89CC14862C/chapter/%E5%A4%B4%E7%8E%AF%E5%BC%80%E6%9C%BA.mp4".proxyUri())
        // Polling starts before playback; ticks that arrive while the player is not playing change
        // nothing.
        detectiveProgress()
        video_view.player.onComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                iv_replay.visibility = View.VISIBLE
                // Progress is pinned to 100 because the poller only updates while playing, so its
                // last tick can leave the bar just short of full.
                pb.progress = 100
            }.addTo(compositeDisposable)
        video_view.player.playWhenReady = true

        iv_replay.setOnClickListener {
            iv_replay.visibility = View.GONE
            video_view.player.playWhenReady = true
        }
    }

    override fun onResume() {
        super.onResume()
        if (playReady) {
            video_view.player.playWhenReady = true // 恢复播放
        }
        // This runs on every resume, including the return from the location settings screen.
        HeadbandManager.stop()
    }


    override fun onPause() {
        super.onPause()
        // Remembers whether playback should resume when the screen returns: true only if play was
        // requested and playback has not completed, so a completed player is left paused.
        playReady = video_view.player.playWhenReady && video_view.player.state != IPlayer.STATE_PLAYBACKCOMPLETED
        video_view.player.playWhenReady = false // 暂停播放
    }


    private fun handlePermission() {
        // If location services are off, the user is sent to settings instead, and the flow
        // continues in onActivityResult.
        if (NetworkUtil.isLocationServiceEnabled(application)) {
            requestWifiPermissions()
        } else {
            Toast.makeText(
                applicationContext,
                getString(R.string.open_gps_to_scan_wifi),
                Toast.LENGTH_SHORT
            ).show()
            requestLocationService()
        }
    }

    @SuppressLint("CheckResult")
    private fun requestWifiPermissions() {
        Log.i(TAG, "request WiFi permissions")
        // requestEachCombined emits one combined result: granted only when all four permissions
        // are granted, the rationale flag when any denial can still be asked again, and otherwise
        // at least one was denied permanently.
        RxPermissions(this)
            .requestEachCombined(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
            )
            .subscribe { permission ->
                when {
                    permission.granted -> {
                        Log.i(TAG, "location service is open")
                        WifiController.enableWiFi()
                        // Only onWifiEnabled moves the flow on; the other states only log, so if
                        // Wi-Fi never turns on the user stays on this screen.
                        WifiController.receiveEnableResults(object : WifiStateListener {
                            override fun onWifiEnabled() {
                                Log.i(TAG, "wifi state is enabled")
                                // The receiver is cleared before start() so a later state change
                                // cannot launch the next screen a second time.
                                WifiController.clearReceiver()
                                start()
                            }

                            override fun onWifiEnabling() {
                                Log.i(TAG, "wifi state is enabling")
                            }

                            override fun onWifiDisabled() {
                                Log.i(TAG, "wifi state is disabled")
                            }

                            override fun onWifiDisabling() {
                                Log.i(TAG, "wifi state is disabling")
                            }
                        })
                    }
                    permission.shouldShowRequestPermissionRationale -> Toast.makeText(
                        appContext,
                        getString(R.string.location_permission_reject_hint1),
                        Toast.LENGTH_SHORT
                    ).show()
                    else -> Toast.makeText(
                        appContext,
                        getString(R.string.location_permission_reject_hint2),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }.addTo(compositeDisposable)

    }

    private fun requestLocationService() {
        Log.i(TAG, "requestLocationService")
        val intent = Intent()
        intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        // LOCATION_REQUEST_CODE lets onActivityResult pick out the return from this settings
        // screen.
        startActivityForResult(intent, LOCATION_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOCATION_REQUEST_CODE) {
            // resultCode is not used; location services are queried again, because the settings
            // screen does not report whether the user turned them on.
            if (!NetworkUtil.isLocationServiceEnabled(application)) {
                Toast.makeText(
                    appContext,
                    getString(R.string.no_location_service_hint),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else {
                requestWifiPermissions()
            }
        }
    }

    private fun detectiveProgress() {
        // The observable ticks at once and then every 40 ms, about 25 updates a second.
        // Multiplying by 100f first keeps float division; for example, 30000 ms of 120000 ms gives
        // 25.0, which rounds to 25, where integer division would give 0.
        val disposable = Observable.interval(0L, 40, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (video_view.player.isPlaying()) {
                    pb.progress =
                        (100f * video_view.player.getCurrentPosition() / video_view.player.duration).roundToInt()
                }
            }
        disposable.addTo(compositeDisposable)
    }

    private fun start() {
        startActivity(Intent(this, BridgeBuilderAPActivity::class.java))
        // Finishing means that going back from the next screen skips this one.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting the factory's shared tempFactory field to null keeps it from outliving this
        // screen.
        DefaultPlayerFactory.tempFactory = null
        compositeDisposable.clear()
        // A Wi-Fi state listener still waiting for "enabled" would otherwise start the next screen
        // from this destroyed one.
        WifiController.clearWiFiEnableStatusReceiver()
    }

    companion object {
        private const val LOCATION_REQUEST_CODE = 50
        private const val TAG = "BridgeBuilderActivity2"
    }

}
