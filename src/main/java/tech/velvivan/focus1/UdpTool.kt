/*
 * Wraps one UDP socket that binds to the first free port, starting from the shared companion port,
 * and republishes each received datagram as text. init starts the bind only once, and later calls
 * await the stored deferred. send and dispose both call init first, so the socket exists before
 * they use it. Received text goes into a broadcast channel of capacity 100, which onReceive
 * exposes as a flow. A failed send closes the socket and starts a fresh bind, while dispose stops
 * the loop and closes the socket and the channel.
 */
package tech.velvivan.focus1

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class UdpTool {

    private var dataJob: Job? = null
    /**
     * Reassigned by send after a send failure, so later init calls await the new bind.
     */
    private lateinit var initTask: Deferred<Unit>
    private lateinit var socket: DatagramSocket
    private val channel = BroadcastChannel<String>(100)
    /**
     * Cleared only by dispose; once it is false, the receive loop ends and send no longer rebinds.
     */
    private var active = true


    suspend fun init() {
        coroutineScope {
            if (!::initTask.isInitialized) {
                initTask = async {
                    internalInit()
                }
            }

            initTask.await()
        }
    }

    suspend fun internalInit() {
        withContext(Dispatchers.IO) {
            println("internalInit isActive $isActive")
            // Try up to 10 consecutive ports until one can be bound
            for (i in 0 until 10) {
                if (!isActive) break
                try {

                    socket = DatagramSocket(port)
                    break
                } catch (e: Exception) {
                    delay(100)
                    // Advances the shared companion port, so later instances start from here; for
                    // example, if 37777 is busy, 37778 is tried next.
                    port++
                }
            }
            // Throws only when all ten attempts failed and the context is still active.
            if (!::socket.isInitialized && isActive) throw RuntimeException("Init datagram socket failed!")

            println("listen data")
            listenData()
        }
    }

    private fun listenData() {
        // The blocking receive runs on the IO pool, so open tools never starve Dispatchers.Default.
        dataJob = GlobalScope.launch(Dispatchers.IO) {
            val buffer = ByteArray(1024)
            val packet = DatagramPacket(buffer, buffer.size)
            while (isActive && active) {
                try {
                    socket.receive(packet)
                    // Decodes only the received bytes of the reused 1024-byte buffer.
                    val data = String(packet.data, packet.offset, packet.length)
                    log("UdpTool port ${socket.localPort} receive $data")
                    // trySend never suspends, so receiving continues; text that cannot be
                    // delivered is dropped.
                    channel.trySend(data)
                } catch (e: Exception) {
                    // Pauses after an error, such as on a closed socket, so the loop does not
                    // spin.
                    delay(100)
                }
            }
        }

    }

    fun onReceive(): Flow<String> {
        return channel.asFlow()
    }

    suspend fun send(data: String, ip: String = broadcastIp) {
        coroutineScope {
            init()

            val bytes = data.toByteArray()
            try {
                log("UdpTool port ${socket.localPort} send $data")
                withContext(Dispatchers.IO) {
                    socket.send(DatagramPacket(bytes, 0, bytes.size, InetAddress.getByName(ip), 48899))
                }
            } catch (e: CancellationException) {
                // A cancelled sender is no send error: the socket stays open for the others.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    socket.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (isActive && active) {
                    // coroutineScope waits for this new bind before send returns.
                    initTask = async {
                        internalInit()
                    }
                }
            }
        }
    }

    suspend fun dispose() = withContext(NonCancellable) {
        // This binds a socket first if none exists, so `close` never meets an uninitialized
        // socket. Non-cancellable, so a caller's cancellation (a timeout) still frees the socket.
        init()
        dataJob?.cancel()
        // Closing the socket makes a blocked receive throw, letting the cancelled loop exit.
        socket.close()
        channel.close()
        active = false
    }

    companion object {
        /**
         * The first port tried, shared by all instances.
         */
        var port: Int = 37777
    }

}
