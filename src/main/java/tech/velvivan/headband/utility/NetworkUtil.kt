/*
 * Reports whether GPS or network location is enabled, with one device model short-circuited to
 * true.
 */
package tech.velvivan.headband.utility

import android.content.Context
import android.location.LocationManager
import android.os.Build

object NetworkUtil {
    /**
     * GPS or network location is on; the xstv-848 always reports it on.
     */
    fun isLocationServiceEnabled(context: Context): Boolean {
        if (Build.MODEL == "xstv-848" && Build.MANUFACTURER == "xstv") return true
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
            // A provider lookup that throws counts as disabled rather than failing the caller.
            false
        }
    }
}
