package tech.velvivan.headband

import com.sun.jna.NativeLibrary
import device.Focus1WifiModule
import example.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.velvivan.HeadbandSetup
import tech.velvivan.commonlib.util.SP
import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.focusheadband.fusi.FusiFocusHeadband
import tech.velvivan.headband.deprecated.HeadbandWrapper
import tech.velvivan.headband.deprecated.PreferenceUtil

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
        Focus1WifiModule("Focus_Zen_", "A1B2", mac, emptyList()).use {
            configureHeadband = ConfigureHeadband("Focus_Zen_A1B2", mac.uppercase(), "127.0.0.1", TYPE_FUSI)
            HeadbandManager.check()
            assertTrue(DartSide.waitUntil(8000) { HeadbandManager.headband != null })
        }
        val device = lib.getFunction("fusi_test_device").invokePointer(arrayOf(mac))
        lib.getFunction("fusi_test_connection").invoke(arrayOf(device, 1))
        val headband = HeadbandManager.headband as FusiFocusHeadband
        DartSide.waitUntil(5000) { headband.state == IFocusHeadband.State.Connected }
        assertEquals(IFocusHeadband.State.Connected, headband.state)
        assertEquals("127.0.0.1", headband.ip)
        assertTrue(SP.getString(KEY_CONFIGURE_HEADBAND, null)!!.contains(mac.uppercase()))

        HeadbandManager.unpair()
        DartSide.waitUntil(5000) { HeadbandManager.headband == null && headband.state == IFocusHeadband.State.Disconnected }
        assertNull(HeadbandManager.headband)
        assertNull(SP.getString(KEY_CONFIGURE_HEADBAND, null))
        assertEquals(IFocusHeadband.State.Disconnected, headband.state)
    }

    @Test
    fun aLegacyRecordMovesIntoSp() {
        HeadbandManager.unpair()
        val app = RuntimeEnvironment.getApplication()
        PreferenceUtil.put(app, "configured headband", HeadbandWrapper("Focus_Zen_C3D4", "11:22", "10.0.0.5", "Home"))
        assertEquals(ConfigureHeadband("Focus_Zen_C3D4", "11:22", "10.0.0.5", TYPE_FUSI), configureHeadband)
        assertEquals("Home", configureSsid)
        assertNull(PreferenceUtil.getObj(app, "configured headband", HeadbandWrapper::class.java))
        assertTrue(SP.getString(KEY_CONFIGURE_HEADBAND, null)!!.contains("Focus_Zen_C3D4"))
    }
}
