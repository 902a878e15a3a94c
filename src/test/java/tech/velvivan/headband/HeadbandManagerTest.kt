/*
 * Covers HeadbandManager and its helpers under Robolectric. The first test uses a simulated Wi-Fi
 * module to answer the search for a configured headband, connects it through fusisdk and checks
 * the SP record; unpair then drops both. The other tests cover moving a legacy PreferenceUtil
 * record into SP, a UDP search that ends on cancellation, and WifiController forwarding only
 * outcomes. Each test starts from HeadbandSetup.init and ends by stopping the manager.
 */
package tech.velvivan.headband

import android.content.Intent
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Parcelable
import com.sun.jna.NativeLibrary
import device.Focus1WifiModule
import example.DartSide
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.velvivan.HeadbandSetup
import tech.velvivan.commonlib.util.SP
import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.focusheadband.fusi.FusiFocusHeadband
import tech.velvivan.headband.deprecated.HeadbandWrapper
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headband.wifi.listener.WifiConnectListener

@RunWith(RobolectricTestRunner::class)
class HeadbandManagerTest {
    private val lib = NativeLibrary.getInstance("fusisdk")
    private val mac = "ac:cf:23:01:a1:b2"

    @Before
    fun setUp() = HeadbandSetup.init(RuntimeEnvironment.getApplication()) {}

    @After
    fun tearDown() {
        HeadbandManager.stop()
        DartSide.waitUntil(0) { true }
    }

    @Test
    fun aPairedHeadbandFoundByTheSearchGetsConnectedAndUnpairForgetsIt() {
        // The module is closed by use once the headband has been found, before the native
        // connection is reported below.
        Focus1WifiModule("Focus_Zen_", "A1B2", mac, emptyList()).use {
            // The record holds the MAC uppercased; the SP check below looks for it in that form,
            // while the native lookup further down uses the lowercase MAC.
            configureHeadband = ConfigureHeadband("Focus_Zen_A1B2", mac.uppercase(), "127.0.0.1", TYPE_FUSI)
            // The search runs asynchronously, so the test waits up to 8 s for the manager to
            // create a headband.
            HeadbandManager.check()
            assertTrue(DartSide.waitUntil(8000) { HeadbandManager.headband != null })
        }
        val device = lib.getFunction("fusi_test_device").invokePointer(arrayOf(mac))
        lib.getFunction("fusi_test_connection").invoke(arrayOf(device, 1))
        // The wait above guarantees a headband exists; the cast expects the Fusi implementation
        // for a TYPE_FUSI record.
        val headband = HeadbandManager.headband as FusiFocusHeadband
        DartSide.waitUntil(5000) { headband.state == IFocusHeadband.State.Connected }
        assertEquals(IFocusHeadband.State.Connected, headband.state)
        assertEquals("127.0.0.1", headband.ip)
        assertTrue(SP.getString(KEY_CONFIGURE_HEADBAND, null)!!.contains(mac.uppercase()))

        // Unpairing is expected to do three things: clear the manager's headband, remove the SP
        // record and disconnect the old instance. The test waits for these because they happen
        // asynchronously.
        HeadbandManager.unpair()
        DartSide.waitUntil(5000) { HeadbandManager.headband == null && headband.state == IFocusHeadband.State.Disconnected }
        assertNull(HeadbandManager.headband)
        assertNull(SP.getString(KEY_CONFIGURE_HEADBAND, null))
        assertEquals(IFocusHeadband.State.Disconnected, headband.state)
    }

    @Test
    fun aLegacyRecordMovesIntoSp() {
        // Clears any current record, so the read below has only the legacy entry to go on.
        HeadbandManager.unpair()
        val app = RuntimeEnvironment.getApplication()
        PreferenceUtil.put(app, "configured headband", HeadbandWrapper("Focus_Zen_C3D4", "11:22", "10.0.0.5", "Home"))
        // Reading configureHeadband here is expected to return the legacy values typed as
        // TYPE_FUSI. The next lines check that the SSID moved to configureSsid, that the legacy
        // entry is gone and that SP now holds the record.
        assertEquals(ConfigureHeadband("Focus_Zen_C3D4", "11:22", "10.0.0.5", TYPE_FUSI), configureHeadband)
        assertEquals("Home", configureSsid)
        assertNull(PreferenceUtil.getObj(app, "configured headband", HeadbandWrapper::class.java))
        assertTrue(SP.getString(KEY_CONFIGURE_HEADBAND, null)!!.contains("Focus_Zen_C3D4"))
    }

    @Test
    fun aCancelledUdpSearchReturnsThoughNoReplyComes() = runBlocking {
        // The search runs on the IO dispatcher; the lambda ignores results, since only its exit
        // matters here.
        val search = CoroutineScope(Dispatchers.IO).launch { HeadbandUdpHelper.instance.searchHeadband {} }
        delay(500)
        // If searchHeadband ignores cancellation, for example while blocked waiting for a reply,
        // cancelAndJoin outlasts 3 s and withTimeout fails the test.
        withTimeout(3000) { search.cancelAndJoin() }
    }

    @Test
    fun joiningWifiReportsOnlyOutcomesAndKeepsTheNetworkWhenThereIsNothingToJoin() {
        val heard = mutableListOf<String>()
        // The dynamic proxy records the name of every listener method called, so any callback at
        // all shows up in heard.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WifiConnectListener::class.java)) { _, m, _ -> heard.add(m.name) } as WifiConnectListener
        WifiController.receiveConnectResults(listener, "Home", 60_000)
        // Scanning, authenticating and associating are intermediate supplicant states, so none of
        // them may reach the listener.
        for (state in listOf(SupplicantState.SCANNING, SupplicantState.AUTHENTICATING, SupplicantState.ASSOCIATING)) {
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, state as Parcelable))
        }
        DartSide.waitUntil(0) { true }
        // The receiver is removed before asserting, so no later broadcast can add to heard.
        WifiController.clearReceiver()
        assertEquals(emptyList<String>(), heard)

        // a WPA network not saved, with no password: nothing can be joined
        assertFalse(WifiController.doConnect("Guest", "[WPA2-PSK-CCMP]", ""))
        // No network was enabled on the shadow WifiManager, so the current one is kept.
        assertNull(shadowOf(WifiController.wifiManager).lastEnabledNetwork)
    }
}
