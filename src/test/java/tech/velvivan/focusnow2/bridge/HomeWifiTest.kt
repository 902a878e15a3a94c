/*
 * Tests the home Wi-Fi screen, which splits one scan into headband access points and home
 * networks. The headband access points are passed on to the build screen. The home networks fill a
 * popup list in which 2.4 GHz networks come first and only they can be chosen. chooseHomeWifi
 * opens the screen and feeds a single scan, and listed() reaches the popup's RecyclerView. The
 * tests cover the extras given to BridgeBuilderBuildActivity, the ordering and selectability of
 * networks, and how passwords are required and remembered under "ap_config".
 */
package tech.velvivan.focusnow2.bridge

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tech.velvivan.focusnow2.WizardPhone
import tech.velvivan.focusnow2.WizardPhone.network
import tech.velvivan.focusnow2.bridge.data.WifiInfo
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headbanddemo.R

@RunWith(RobolectricTestRunner::class)
class HomeWifiTest {

    @Before
    fun phone() {
        WizardPhone.start()
        WizardPhone.wifiTurnsOn()
    }

    /** Opens the screen; its scan finds a headband AP and four home networks. */
    private fun chooseHomeWifi(): BridgeBuilderAPActivity {
        val screen = Robolectric.buildActivity(BridgeBuilderAPActivity::class.java).setup().get()
        WizardPhone.run(100)
        WizardPhone.scanFinds(
            network("Focus_Now_A1B2", "[ESS]", -50, 2412),
            network("Home5G", "[WPA2-PSK-CCMP][ESS]", -40, 5180),
            network("Lab5G", "[ESS]", -45, 5745),
            network("Cafe", "[ESS]", -70, 2462),
            network("Home", "[WPA2-PSK-CCMP][ESS]", -60, 2437))
        // Simulated time runs for 500 ms so the screen can sort the results and fill its list.
        WizardPhone.run(500)
        return screen
    }

    private fun listed(): RecyclerView =
        (shadowOf(WizardPhone.app).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as RecyclerView

    @Test
    fun homeWifiAndPasswordOpenTheBuild() {
        val screen = chooseHomeWifi()
        // the wizard's theme has no action bar over the screen's own navigation bar
        assertNull(screen.actionBar)
        // "Home" is preselected as the strongest 2.4 GHz home network (-60 beats Cafe's -70);
        // Home5G at -40 is stronger but on 5 GHz.
        assertEquals("Home", screen.findViewById<TextView>(R.id.tv_wifi).text.toString())
        screen.findViewById<EditText>(R.id.et_pwd).setText("secret123")
        screen.findViewById<View>(R.id.btn_next).performClick()
        WizardPhone.run(5_000) { shadowOf(screen).peekNextStartedActivity() != null }

        val build = shadowOf(screen).nextStartedActivity
        assertEquals(BridgeBuilderBuildActivity::class.java.name, build.component!!.className)
        assertEquals("Home", (build.getSerializableExtra("router_target") as WifiInfo).ssid)
        assertEquals("secret123", build.getStringExtra("pwd"))
        // Only the "Focus_Now_" access point is passed as a headband; none of the four home
        // networks is included.
        assertEquals(listOf("Focus_Now_A1B2"), (build.getSerializableExtra("headband_aps") as List<*>).map { (it as WifiInfo).ssid })
    }

    @Test
    fun supported24GHzNetworksComeFirstAndOnlyTheyCanBeChosen() {
        val screen = chooseHomeWifi()
        val list = listed()
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_item_wifi_ssid).text.toString() }
        // Within each band networks are ordered by signal: Home -60 then Cafe -70, then Home5G -40
        // then Lab5G -45.
        assertEquals(listOf("Home", "Cafe", "Home5G", "Lab5G"), names)
        // a 5 GHz network is shown with its hint but choosing it changes nothing
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById<View>(R.id.tv_hint).visibility)
        list.getChildAt(2).performClick()
        assertEquals("Home", screen.findViewById<TextView>(R.id.tv_wifi).text.toString())
        // an open network needs no password
        list.getChildAt(1).performClick()
        assertEquals("Cafe", screen.findViewById<TextView>(R.id.tv_wifi).text.toString())
        // Cafe's capabilities carry only "[ESS]", with no security tag, so the password field is
        // hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.et_pwd).visibility)
    }

    @Test
    fun aPasswordIsRequiredAndRememberedPerNetwork() {
        var screen = chooseHomeWifi()
        screen.findViewById<View>(R.id.btn_next).performClick()
        // Next with an empty password only shows a toast, and no activity is started.
        assertEquals(screen.getString(R.string.please_input_password), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).peekNextStartedActivity())

        screen.findViewById<EditText>(R.id.et_pwd).setText("secret123")
        screen.findViewById<View>(R.id.btn_next).performClick()
        // Passwords are stored as a JSON object keyed by SSID.
        assertEquals("{\"Home\":\"secret123\"}", PreferenceUtil.get(screen, "ap_config", ""))
        // the next visit fills it in again
        screen = chooseHomeWifi()
        assertEquals("secret123", screen.findViewById<EditText>(R.id.et_pwd).text.toString())
    }
}
