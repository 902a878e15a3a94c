/*
 * Checks NetworkUtils against shadowed system services. onNetwork installs NetworkCapabilities
 * with one transport on the active network. The TelephonyManager shadow supplies the data network
 * type, the SIM operator code and the SIM carrier name. The permissions granted in init are in
 * place before any test reads connectivity or phone state.
 */
package tech.velvivan.flutter_tracker

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)

    init {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE)
    }

    private fun onNetwork(transport: Int) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A fresh capabilities object on each call, so switching from Wi-Fi to cellular leaves
        // only the new transport set rather than both.
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Test
    fun networkTypeAndCarrierOfThePhone() {
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("wifi", NetworkUtils.networkType(context))
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        // With cellular transport the label comes from the data network type: LTE gives "4G".
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        assertEquals("4G", NetworkUtils.networkType(context))

        telephony.setSimOperator("46000")
        assertEquals("中国移动", NetworkUtils.getCarrier(context))
        // Not a listed code: the carrier tables in the resources are read in turn.
        telephony.setSimOperator("26201")
        // The operator codes here are not in the first lookup, so the answer comes from the later
        // carrier tables; each code maps to its own name.
        assertEquals("Telekom", NetworkUtils.getCarrier(context))
        telephony.setSimOperator("310260")
        assertEquals("T-Mobile", NetworkUtils.getCarrier(context))
        // In no table: the SIM's own carrier name.
        telephony.setSimOperator("99999")
        telephony.setSimCarrierIdName("Example Mobile")
        // A code found in no table falls back to the carrier name the SIM reports.
        assertEquals("Example Mobile", NetworkUtils.getCarrier(context))
    }
}
