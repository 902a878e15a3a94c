/*
 * Turns a comma-separated reply into a device record, or null if it has fewer than three fields.
 */
package tech.velvivan.focus1

data class DeviceInfo(val ip: String, val mac: String, val name: String) {
    companion object {
        /**
         * reply:
         * <ip>,<mac>,<name>
         */
        fun fromReply(data: String): DeviceInfo? {
            val arr = data.split(',')
            // Fields past the third are dropped, so "a,b,c,d" yields a, b, c.
            return if (arr.size >= 3) DeviceInfo(arr[0], arr[1], arr[2]) else null
        }
    }
}
