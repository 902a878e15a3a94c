// Stand-in for the Focus1 headband's Wi-Fi module (a device, not served). See README.
package device

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Answers the module's UDP protocol on 127.0.0.1:48899. Its name is [name] followed by the
 * 4-character [serial]; [networks] are the scan lines "ch,ssid,bssid,SEC/CIPHER,signal".
 */
class Focus1WifiModule(
    val name: String,
    val serial: String,
    val mac: String,
    private val networks: List<String>
) : AutoCloseable {
    /** Every AT command received, in order. */
    val commands = CopyOnWriteArrayList<String>()
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 48899))
    private var lastAcknowledged: String? = null

    init {
        Thread({
            val buffer = ByteArray(1024)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: Exception) {
                    break
                }
                answer(String(packet.data, 0, packet.length)).forEach {
                    val bytes = it.toByteArray()
                    socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
                }
            }
        }, "focus1-wifi-module").apply { isDaemon = true }.start()
    }

    private fun answer(message: String): List<String> {
        if (message == "HF-A11ASSISTHREAD") return listOf("127.0.0.1,$mac,$name$serial")
        if (!message.startsWith("AT+")) return emptyList()
        commands.add(message)
        return when {
            message == "AT+WSCAN\r" -> {
                Thread.sleep(200) // scanning takes the module a moment before it answers
                listOf("+ok") + networks
            }
            message.startsWith("AT+WSSSID=") || message.startsWith("AT+WSKEY=") || message == "AT+WMODE=STA\r" ->
                // A resent command is not acknowledged twice.
                if (message == lastAcknowledged) emptyList() else listOf("+ok").also { lastAcknowledged = message }
            else -> emptyList()
        }
    }

    override fun close() = socket.close()
}
