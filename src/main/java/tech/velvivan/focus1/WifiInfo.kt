/*
 * Turns a comma-separated reply into a WifiInfo holding the SSID, MAC and normalized encryption
 * from fields 1–3, with an empty password.
 */
package tech.velvivan.focus1

data class WifiInfo(
    val ssid: String,
    val mac: String,
    val encryption: String,
    val password: String,
) {
    companion object {
        fun fromReply(data: String): WifiInfo? {
            val elements = data.split(',')
            // Needs at least five fields, though only fields 1–3 are read.
            return if (elements.size < 5) {
                null
            } else {
                WifiInfo(ssid = elements[1], mac = elements[2], encryption = getEncryption(elements[3]), password = "")
            }
        }

        /**
         * Example: "WPAPSKWPA2PSK/TKIPAES" becomes "WPA2PSK,TKIP".
         */
        private fun getEncryption(src: String): String =
            src.replace('/', ',')
                .replace("WPAPSKWPA2PSK", "WPA2PSK")
                .replace("TKIPAES", "TKIP")
                .replaceFirst("WEP", "SHARED,WEP-A")
    }
}
