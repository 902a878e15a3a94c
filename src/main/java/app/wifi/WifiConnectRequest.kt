/*
 * Holds an SSID plus optional password and security for connecting.
 */
package app.wifi

data class WifiConnectRequest(
    val ssid: String,
    val password: String?,
    val security: String?,
)
