/*
 * Connects Flutter to the Focus1 device library over two channels: a method channel for single
 * requests and an event channel that streams device search results. init must run before either
 * channel answers, and both the embedding attach path and registerWith call it. Each request runs
 * in its own coroutine on the main scope, and each reply is a JSON string built with Gson.
 * Streamed searches are kept per caller key, so a later cancel with the same key stops that
 * search.
 */
package com.example.focus1_plugin

import android.os.Build
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import tech.velvivan.focus1.Focus1
import tech.velvivan.focus1.WifiInfo
import tech.velvivan.focus1.broadcastIp
import tech.velvivan.focus1.setEnableLog

/**
 * One instance calls init, which registers a separate new instance as the method call handler.
 */
class Focus1Plugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel used for the communication between Flutter and native Android
    ///
    /// This reference serves to register the plugin's handler and unregister it
    /// when the plugin is detached from the Flutter Engine
    private lateinit var channel: MethodChannel

    /**
     * The engine's Dart executor serves as the binary messenger for both channels.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        init(flutterPluginBinding.flutterEngine.dartExecutor)
    }

    // Registration entry point for projects using the old plugin registration API.
    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val plugin = Focus1Plugin()
            plugin.init(registrar.messenger())
        }
    }

    /**
     * Turns off library logging, then sets up both channels on the given messenger; the event
     * stream handler and its job map live only inside this call.
     */
    internal fun init(messenger: BinaryMessenger) {
        setEnableLog(false)
        channel = MethodChannel(messenger, "focus1_plugin")
        channel.setMethodCallHandler(Focus1Plugin())
        EventChannel(messenger, "com.brain.focus/devices")
            .setStreamHandler(object : EventChannel.StreamHandler {
            // Holds one running collection job per key, so several searches can run at once under
            // different keys.
            private val jobs = mutableMapOf<String, Job>()
            // Arguments that are not a map are ignored; a map without a string "key" fails the
            // cast before any job starts.
            override fun onListen(arguments: Any, events: EventChannel.EventSink) {
                println("onListen arguments $arguments")
                println(arguments::class.java)
                if (arguments is Map<*, *>) {
                    val key = arguments["key"] as String
                    // The key ties this search to its later onCancel. Cancelling the job stops
                    // collecting the device flow; listening again under a key stops its search.
                    jobs[key]?.cancel()
                    jobs[key] = MainScope().launch {
                        // Dart sends these as Int and they are widened to Long, so 500 becomes
                        // 500L; a missing value fails the cast inside the coroutine, and no event
                        // is sent for it.
                        val sendInterval = (arguments["sendInterval"] as Int).toLong()
                        val expireTime = (arguments["expireTime"] as Int).toLong()
                        val ip = arguments["ip"] as String
                        println("sendInterval $sendInterval expireTime $expireTime ip $ip")
                        Focus1.searchDevices(sendInterval, expireTime, ip).collect {
                            // Each device the flow emits goes to Dart as a separate JSON event for
                            // as long as the job runs.
                            events.success(Gson().toJson(it))
                        }
                    }
                }
            }

            override fun onCancel(arguments: Any) {
                println("onCancel arguments $arguments")
                if (arguments is Map<*, *>) {
                    val key = arguments["key"] as String
                    jobs[key]?.cancel()
                    // The map entry is removed after cancelling, so a key can be listened to again
                    // later without stale state.
                    jobs.remove(key)
                }
            }
        })
    }

    /**
     * Dispatches on the method name; each of the three device methods answers exactly once, either
     * from its success line or from its catch block.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "searchDevice") {
            MainScope().launch {
                try {
                    // A missing argument makes !! throw, and the catch below turns that into a
                    // Flutter error.
                    val targetSn = call.argument<String>("targetSn")!!
                    val timeout = call.argument<Int>("timeout")!!
                    // With no interval given, requests repeat every 1000 ms.
                    val sendInterval = call.argument<Int>("sendInterval") ?: 1000
                    // Without an ip, requests go to the broadcast address setting.
                    val ip = call.argument<String>("ip") ?: broadcastIp
                    val deviceInfo = Focus1.searchDevice(targetSn, timeout.toLong(), sendInterval.toLong(), ip)
                    result.success(Gson().toJson(deviceInfo))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The exception message serves as both error code and message; without one
                    // the exception itself gives the code.
                    result.error(e.message ?: e.toString(), e.message, "")
                }
            }
        } else if (call.method == "switchWifi") {
            MainScope().launch {
                try {
                    val targetSn = call.argument<String>("targetSn")!!
                    val timeout = call.argument<Int>("timeout")!!
                    val wifiInfoJson = call.argument<String>("wifiInfo")
                    val sendInterval = call.argument<Int>("sendInterval") ?: 1000
                    // The Wi-Fi settings arrive as a JSON string and are parsed into the library's
                    // WifiInfo type.
                    val wifiInfo = Gson().fromJson(wifiInfoJson, WifiInfo::class.java)
                    Focus1.switchWifi(targetSn, wifiInfo, timeout.toLong(), sendInterval.toLong())
                    // Switching returns no value, so success is signalled with an empty string.
                    result.success("")
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(e.message ?: e.toString(), e.message, "")
                }
            }
        } else if (call.method == "scanWifiList") {
            MainScope().launch {
                try {
                    val targetSn = call.argument<String>("targetSn")!!
                    val timeout = call.argument<Int>("timeout")!!
                    val sendInterval = call.argument<Int>("sendInterval") ?: 1000
                    val wifiList = Focus1.scanWifiList(targetSn, timeout.toLong(), sendInterval.toLong())
                    result.success(Gson().toJson(wifiList))
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(e.message ?: e.toString(), e.message, "")
                }
            }
        } else {
            // Any other method name is reported to Dart as not implemented.
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the method handler on the channel that init stored, so it receives no more calls
        // after detach.
        channel.setMethodCallHandler(null)
    }
}
