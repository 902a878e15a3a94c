/*
 * Finds a headband on the local network over UDP, using one socket on a system-chosen port both to
 * send a fixed command to port 48899 and to receive the replies. searchHeadband runs three
 * coroutines in one scope. One receive loop parses replies that match the configured headband into
 * FusiHeadband objects for the callback. One loop broadcasts the command once per second. After
 * five seconds, a third loop unicasts to every host of the configured subnet, repeating every five
 * seconds until connected. detach closes the shared socket, after which sends and receives on this
 * instance fail.
 */
package tech.velvivan.headband

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import tech.velvivan.focus1.broadcastIp
import tech.velvivan.focusheadband.isConnected
import tech.velvivan.fusi.sdk.FusiHeadband

import timber.log.Timber

class HeadbandUdpHelper {

    companion object {
        /**
         * Shared single instance, so every caller uses the same socket, and detach closes it for
         * all of them.
         */
        val instance = HeadbandUdpHelper()
    }

    private val dataSize = 128
    private val headbandPort = 48899
    private val searchInterval = 1000L
    private val searchThreshold = 5 * 1000L
    private val connectCommand = "HF-A11ASSISTHREAD".toByteArray()
    // The receive wakes each searchInterval, so the receive loop sees a cancelled search.
    private val socket = DatagramSocket(0).apply { soTimeout = searchInterval.toInt() }
    private val broadcastAddress = InetAddress.getByName(broadcastIp)


    suspend fun searchHeadband(callback: (FusiHeadband) -> Unit) {
        Timber.d("HeadbandUdpHelper, searchHeadbands")
        // Suspends until the caller is cancelled, because the receive and broadcast loops only
        // stop on cancellation; the receive loop sees it within one searchInterval.
        coroutineScope {
            // One 128-byte buffer is reused for every receive, so longer replies are cut to 128
            // bytes.
            val packet = DatagramPacket(ByteArray(dataSize), ByteArray(dataSize).size)
            Timber.d("HeadbandUdpHelper, listen udp port = ${socket.localPort}")

            launch(Dispatchers.IO) {
                while (isActive) {
                    try {
                        socket.receive(packet)
                        // Decodes only the bytes this receive filled, not the whole buffer.
                        val content = String(packet.data, 0, packet.length)
                        Timber.d("HeadbandUdpHelper, listenUdp packet.data = $content")
                        configureHeadband?.let {
                            // A reply counts only if it contains the configured mac, ignoring
                            // case; with no configured headband, every reply is dropped.
                            if (content.contains(it.mac, true)) {
                                Timber.d("HeadbandUdpHelper, do search headband success")
                                // The reply is comma separated: field 1 (lowercased), field 2 and
                                // field 0 are passed in that order. A reply with fewer than three
                                // fields throws, and the general catch below logs it.
                                val infos = content.split(",");
                                callback.invoke(
                                    FusiHeadband.createFusiHeadband(
                                        infos[1].lowercase(Locale.ENGLISH),
                                        infos[2],
                                        infos[0]
                                    )
                                )
                            }
                        }
                    } catch (e: SocketTimeoutException) {
                        // No reply this interval; the loop goes on while the search is active.
                    } catch (e: Exception) {
                        // Any other failure is logged and the loop keeps receiving.
                        Timber.e(e, "HeadbandUdpHelper listenUdp")
                    }
                }
            }

            launch(Dispatchers.IO) {
                while (isActive) {
                    sendCommand(broadcastAddress, connectCommand)
                    // The delay paces broadcasts to one per second and is also where cancellation
                    // stops this loop.
                    delay(searchInterval)
                    Timber.d("HeadbandUdpHelper, send broadcast connectCommand")
                }
            }

            // Until connected, unicast the command to every host of the configured subnet
            launch(Dispatchers.IO) {
                // The subnet sweep starts only after five seconds of broadcasting without a
                // connection.
                delay(searchThreshold)
                while(!GlobalHeadband.isConnected()) {
                    configureHeadband?.let {
                        // The text before the last dot of the configured ip is kept and 2 through
                        // 254 is appended, so each round sends 253 unicasts; with no ip nothing is
                        // sent.
                        it.ip?.substringBeforeLast(".")?.run {
                            for (i in 2..254) {
                                val ip = "$this.$i"
                                val inetAddress = InetAddress.getByName(ip)
                                sendCommand(inetAddress, connectCommand)
                                Timber.d("HeadbandUdpHelper, send unicast connectCommand ip = $ip")
                            }
                        }
                    }
                    // Connection is rechecked only after each full sweep and this five-second
                    // wait.
                    delay(searchThreshold)
                }

            }
        }
    }

    /**
     * Send errors are logged and swallowed, so one failed address does not stop the broadcast or
     * the sweep.
     */
    private fun sendCommand(address: InetAddress, byteArray: ByteArray) {
        try {
            val command = DatagramPacket(byteArray, byteArray.size, address, headbandPort)
            socket.send(command)
        } catch (e: IOException) {
            Timber.e(e, "HeadbandUdpHelper sendCommand")
        }

    }

    fun detach() {
        Timber.d("HeadbandUdpHelper, detach")
        socket.close()
    }
}
