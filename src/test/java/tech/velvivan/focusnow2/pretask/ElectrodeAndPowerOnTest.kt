/*
 * Walks the setup wizard from the main screen up to the home Wi-Fi screen. With no headband
 * configured, My headband opens the electrode guide, whose Next opens the power-on screen. That
 * screen's Begin first asks for location settings, then opens the home Wi-Fi screen once location,
 * permissions and Wi-Fi are on. next() asserts the class of the most recently started activity and
 * builds it from that same intent, so its extras carry over. WizardPhone.settle runs after the
 * test.
 */
package tech.velvivan.focusnow2.pretask

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.velvivan.focusnow2.WizardPhone
import tech.velvivan.focusnow2.bridge.BridgeActivity
import tech.velvivan.focusnow2.bridge.BridgeBuilderAPActivity
import tech.velvivan.focusnow2.bridge.BridgeBuilderActivity
import tech.velvivan.headbanddemo.MainActivity
import tech.velvivan.headbanddemo.R
import tech.velvivan.videoplayer.VideoView2

@RunWith(RobolectricTestRunner::class)
class ElectrodeAndPowerOnTest {

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next started screen.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @After
    fun settle() = WizardPhone.settle()

    @Test
    fun myHeadbandToElectrodeToPowerOnToHomeWifi() {
        WizardPhone.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_entry).performClick()
        val myHeadband = Robolectric.buildActivity(BridgeActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // no headband configured: the headband image opens the electrode guide, which covers My headband
        myHeadband.get().findViewById<View>(R.id.iv_headband).performClick()
        WizardPhone.run(500)
        val electrode = next(myHeadband.get(), InstallElectrodeActivity::class.java)
        // My headband is paused only after the electrode guide has been built, the order in which
        // a device moves between the two screens.
        myHeadband.pause()
        assertTrue(electrode.findViewById<VideoView2>(R.id.video_view).player.playWhenReady)

        electrode.findViewById<View>(R.id.btn_next).performClick()
        val powerOn = next(electrode, BridgeBuilderActivity::class.java)
        assertTrue(electrode.isFinishing)
        assertTrue(powerOn.findViewById<VideoView2>(R.id.video_view).player.playWhenReady)

        // location off: Begin opens the location settings
        WizardPhone.location(false)
        powerOn.findViewById<View>(R.id.btn_begin).performClick()
        // Location settings are opened for a result, which lets the test deliver that result later
        // with receiveResult.
        val settings = shadowOf(powerOn).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)

        // the user turns location on, grants the permissions, and Wi-Fi comes on
        WizardPhone.location(true)
        WizardPhone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE)
        // The result arrives after location is on and the permissions are granted, so the power-on
        // screen can go on.
        shadowOf(powerOn).receiveResult(settings.intent, Activity.RESULT_OK, Intent())
        WizardPhone.wifiTurnsOn()
        // Simulated time runs so that the screen can react to Wi-Fi coming on before the started
        // activity is checked.
        WizardPhone.run(200)
        next(powerOn, BridgeBuilderAPActivity::class.java)
        assertTrue(powerOn.isFinishing)
    }
}
