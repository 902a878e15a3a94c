/*
 * Tests the firmware upgrade fragment inside the headband detail screen, using a local HTTP server
 * and a paired simulated headband. The server answers "/<version>.ota" with that version's bytes
 * from images. upgrade() places the fragment with a release pointing there and records every text
 * the center tip shows. It then taps the ring, confirms the warning dialog and waits until the
 * screen finishes or shows "upgrade_again". The success test checks the image size the headband
 * received and the progress steps. The failure test covers a wrong MD5 and an image the headband
 * refuses. The manager and the server are stopped after each test.
 */
package tech.velvivan.focusnow2.bridge.ota

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.sun.jna.NativeLibrary
import com.sun.net.httpserver.HttpServer
import example.DartSide
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.velvivan.HeadbandSetup
import tech.velvivan.focusnow2.bridge.HeadbandDetailActivity
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headbanddemo.R

@RunWith(RobolectricTestRunner::class)
class HeadbandOTAFragmentTest {
    private val lib = NativeLibrary.getInstance("fusisdk")
    private val mac = "ac:cf:23:01:e5:f6"
    /**
     * The 2.0.0 image holds 10,000 bytes whose values wrap from 0 to 255 through toByte, and 2.0.1
     * is empty.
     */
    private val images = mapOf("2.0.0" to ByteArray(10_000) { it.toByte() }, "2.0.1" to ByteArray(0))
    /**
     * Port 0 lets the system pick a free port, which upgrade() reads back to build the download
     * URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = images.getValue(exchange.requestURI.path.removePrefix("/").removeSuffix(".ota"))
            // Under HttpServer, a length of -1 means no body, while 0 would mean chunked, so the
            // empty image needs -1.
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * The lookup is lazy so it first runs in setUp, after pair has created the native device.
     */
    private val device by lazy { lib.getFunction("fusi_test_device").invokePointer(arrayOf(mac)) }
    private lateinit var activity: HeadbandDetailActivity

    @Before
    fun setUp() {
        HeadbandSetup.init(RuntimeEnvironment.getApplication()) {}
        HeadbandManager.pair(mac, "Focus_Zen_E5F6", "127.0.0.1")
        lib.getFunction("fusi_test_set_battery").invoke(arrayOf(device, 0.9))
        activity = Robolectric.buildActivity(HeadbandDetailActivity::class.java, Intent().putExtra("mac", mac)).setup().get()
    }

    @After
    fun tearDown() {
        HeadbandManager.stop()
        server.stop(0)
    }

    /** Places the OTA fragment for a release as its caller would, and taps the ring and the dialog's start. */
    private fun upgrade(version: String, md5: String): List<String> {
        val release = ResponseFWChangeLogEntity(version, "changes", "http://127.0.0.1:${server.address.port}/$version.ota", md5)
        val fragment = HeadbandOTAFragment.newInstance(Bundle().apply {
            putSerializable("upgrade", release)
            putBoolean("isFailSafeMode", false)
            putString("mac", mac)
        })
        // commitNow adds the fragment synchronously, so its views can be read on the next lines.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        assertEquals("firmware_upgrade", text(R.id.tv_content))
        assertEquals(version, text(R.id.tv_fw_version))
        val centerTexts = mutableListOf<String>()
        // Every change of the center tip is recorded, which lets the success test pick out the
        // write progress afterwards.
        activity.findViewById<TextView>(R.id.tv_center_tip).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { centerTexts += s.toString() }
        })
        activity.findViewById<View>(R.id.headband_detail_upgrade_progressbar).performClick()
        val warning = ShadowDialog.getLatestDialog()
        assertTrue(warning.findViewById<TextView>(R.id.tv_tips).text.startsWith("firmward_upgrade_duration"))
        warning.findViewById<View>(R.id.stn_begin).performClick()
        // The wait result is ignored, and each test asserts whichever end state it expects.
        DartSide.waitUntil(5000) { activity.isFinishing || centerTexts.lastOrNull() == "upgrade_again" }
        return centerTexts
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun downloadsChecksWarnsAndWritesTheImageWithProgress() {
        val image = images.getValue("2.0.0")
        // The digest is written as lowercase hex with two digits per byte, the form the release's
        // md5 field is compared against.
        val md5 = MessageDigest.getInstance("MD5").digest(image).joinToString("") { "%02x".format(it) }
        val centerTexts = upgrade("2.0.0", md5)
        assertTrue(activity.isFinishing)
        assertEquals("upgrade_success", ShadowToast.getTextOfLatestToast())
        assertEquals(image.size, lib.getFunction("fusi_test_image_size").invokeInt(arrayOf(device)))
        // after the download, the writing in 4 KB blocks from 0% to 100%
        val writing = centerTexts.subList(centerTexts.lastIndexOf("0%"), centerTexts.size)
        assertEquals(listOf("0%", "41%", "82%", "100%"), writing)
    }

    @Test
    fun aWrongMd5OrARefusedImageOffersARetry() {
        // An all-zero digest cannot match the image, so the check fails after the download.
        upgrade("2.0.0", "00000000000000000000000000000000")
        assertEquals("firmward_check_failed", text(R.id.tv_top_tip))
        assertEquals("upgrade_again", text(R.id.tv_center_tip))
        // as the screen says, a tap on the ring starts again
        val warning = ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.headband_detail_upgrade_progressbar).performClick()
        // A new dialog shows that the ring tap started the upgrade flow again.
        assertNotSame(warning, ShadowDialog.getLatestDialog())

        upgrade("2.0.1", "d41d8cd98f00b204e9800998ecf8427e")  // the empty image's MD5: the headband refuses it
        assertEquals("Firmware update refused (1)", text(R.id.tv_top_tip))
        assertEquals("upgrade_again", text(R.id.tv_center_tip))
        assertFalse(activity.isFinishing)
        // The upgrading flag is cleared after the refusal, so the fragment will accept another
        // start.
        assertFalse((activity.supportFragmentManager.findFragmentById(R.id.container) as HeadbandOTAFragment).isUpgrading)
    }
}
