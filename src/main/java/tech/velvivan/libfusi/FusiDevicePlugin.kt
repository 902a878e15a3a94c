/*
 * Bridges the shared Focus1Manager to Flutter: one method channel carries commands in, and seven
 * event channels push headband callbacks out. On attach, the plugin registers itself as the
 * manager's delegate, so each headband created by a later bind reports to it. Each event channel
 * stores its sink when Dart starts listening and clears it on cancel. Callbacks that arrive while
 * a sink is null are dropped. Detaching unregisters every handler and clears the delegate.
 */
package tech.velvivan.libfusi

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import tech.velvivan.fusi.sdk.bridge.EEGData
import tech.velvivan.fusi.sdk.bridge.EEGStats

/**
 * Acts as the headband delegate itself, so the callbacks at the end of the class run for headbands
 * created while it is the manager's delegate.
 */
class FusiDevicePlugin: FlutterPlugin, MethodCallHandler, Focus1HeadbandDelegate {
    private lateinit var context: Context
    private lateinit var methodChannel: MethodChannel

    private lateinit var connectivityChannel : EventChannel
    /**
     * Each sink is non-null only between onListen and onCancel for its channel; the matching
     * delegate callback sends nothing while it is null.
     */
    private var connectivityEventSink : EventChannel.EventSink? = null
    private lateinit var contactStateChannel : EventChannel
    private var contactStateEventSink: EventChannel.EventSink? = null
    private lateinit var attentionEventChannel: EventChannel
    private var attentionEventSink : EventChannel.EventSink? = null
    private lateinit var meditationEventChannel: EventChannel
    private var meditationEventSink : EventChannel.EventSink? = null
    private lateinit var eegDataEventChannel: EventChannel
    private var eegDataEventSink : EventChannel.EventSink? = null
    private lateinit var eegStatsEventChannel: EventChannel
    private var eegStatsEventSink : EventChannel.EventSink? = null
    private lateinit var signalQualityEventChannel: EventChannel
    private var signalQualityEventSink : EventChannel.EventSink? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.context = flutterPluginBinding.applicationContext
        // Must happen before any bind call, since the manager passes the delegate to each new
        // headband and throws if it is unset.
        Focus1Manager.shared.delegate = this
        val messenger = flutterPluginBinding.binaryMessenger
        methodChannel = MethodChannel(messenger, "tech.velvivan.libfusi/method")
        methodChannel.setMethodCallHandler(this)

        this.connectivityChannel = EventChannel(messenger, "tech.velvivan.libfusi/connectivity_event")
        this.contactStateChannel = EventChannel(messenger, "tech.velvivan.libfusi/contact_state_event")
        this.attentionEventChannel = EventChannel(messenger, "tech.velvivan.libfusi/attention_event")
        this.meditationEventChannel = EventChannel(messenger, "tech.velvivan.libfusi/meditation_event")
        this.eegDataEventChannel = EventChannel(messenger, "tech.velvivan.libfusi/eeg_data_event")
        this.eegStatsEventChannel = EventChannel(messenger, "tech.velvivan.libfusi/eeg_stats_event")
        this.signalQualityEventChannel = EventChannel(messenger, "tech.velvivan.libfusi/signal_quality_event")

        // All seven stream handlers follow the same pattern: remember the sink on listen and
        // forget it on cancel, so a later listen replaces the earlier sink.
        connectivityChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                connectivityEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                connectivityEventSink = null
            }
        })

        contactStateChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                contactStateEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                contactStateEventSink = null
            }
        })

        attentionEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                attentionEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                attentionEventSink = null
            }
        })

        meditationEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                meditationEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                meditationEventSink = null
            }
        })

        eegStatsEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eegStatsEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                eegStatsEventSink = null
            }
        })

        eegDataEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eegDataEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                eegDataEventSink = null
            }
        })

        signalQualityEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                signalQualityEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                signalQualityEventSink = null
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "bind" -> {
                // mac, name and ip are all required; if one is missing, these assertions throw
                // before result is answered.
                val mac = call.argument<String>("mac")!!
                val name = call.argument<String>("name")!!
                val ip = call.argument<String>("ip")!!
                // Answers true even when the manager kept the existing headband because mac and ip
                // matched.
                Focus1Manager.shared.bind(mac, name, ip)
                result.success(true)
            }
            "setLEDColor" -> {
                // Answers false when nothing is bound, without reading the color argument.
                if (Focus1Manager.shared.headband == null) {
                    result.success(false)
                    return
                }
                // The argument must be a packed RGB Int. For example, 0xFF8000 gives red 0xFF,
                // green 0x80 and blue 0x00, and any bits above the low 24 are ignored.
                val color = call.arguments as Int
                val red = (color shr 16) and 0xFF
                val green = (color shr 8) and 0xFF
                val blue = (color) and 0xFF
                println("set led color ${Integer.toHexString(red)} ${Integer.toHexString(green)} ${Integer.toHexString(blue)}")
                Focus1Manager.shared.headband!!.setLEDColor(red, green, blue)
                result.success(true)
            }
            "autoConnect" -> {
                // Does nothing when no headband is bound, yet still answers true.
                Focus1Manager.shared.headband?.connect()
                result.success(true)
            }
            "unbind" -> {
                Focus1Manager.shared.unbind()
                result.success(true)
            }
            "getFirmwareVersion" -> {
                // An empty string stands for no bound headband.
                if (Focus1Manager.shared.headband == null) {
                    result.success("")
                    return
                }
                result.success(Focus1Manager.shared.headband!!.firmwareVersion)
            }
            "batteryLevel" -> {
                // -1.0 marks no bound headband; otherwise the headband's batteryLevel is returned
                // unchanged.
                if (Focus1Manager.shared.headband == null) {
                    result.success(-1.0)
                    return
                }
                result.success(Focus1Manager.shared.headband!!.batteryLevel)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Clearing the handlers stops Flutter from delivering method calls and listen events to this
     * instance. The delegate is cleared so the manager no longer hands it to new headbands.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        connectivityChannel.setStreamHandler(null)
        contactStateChannel.setStreamHandler(null)
        attentionEventChannel.setStreamHandler(null)
        meditationEventChannel.setStreamHandler(null)
        eegDataEventChannel.setStreamHandler(null)
        eegStatsEventChannel.setStreamHandler(null)
        signalQualityEventChannel.setStreamHandler(null)
        Focus1Manager.shared.delegate = null
    }

    /**
     * Sends the enum ordinal, so the Dart side must list the connectivity values in the same order
     * as HeadbandConnectivity.
     */
    override fun onConnectivityChanged(connectivity: HeadbandConnectivity) {
        connectivityEventSink?.success(connectivity.ordinal)
    }

    /**
     * Sends the ordinal as well, so the Dart side must follow the order of HeadbandContactState.
     */
    override fun onContactStateChange(contactState: HeadbandContactState) {
        contactStateEventSink?.success(contactState.ordinal)
    }

    override fun onAttention(attention: Double) {
        attentionEventSink?.success(attention)
    }

    override fun onMeditation(meditation: Double) {
        meditationEventSink?.success(meditation)
    }

    /**
     * Flattens the native stats structure into a map keyed by band name, reading each field at the
     * moment of the call.
     */
    override fun onEEGStats(stats: EEGStats.ByReference) {
        eegStatsEventSink?.success( mapOf("alpha" to stats.alpha, "theta" to stats.theta, "delta" to stats.delta, "gamma" to stats.gamma, "lowBeta" to stats.lowBeta, "highBeta" to stats.highBeta))
    }

    override fun onEEGData(eeg: EEGData.ByReference) {
        // Copies eeg.size doubles from offset 0 of the native buffer into a new DoubleArray, so
        // the map sent to Dart does not refer to native memory.
        eegDataEventSink?.success(mapOf("eeg_data" to eeg.data.getDoubleArray(0, eeg.size)))
    }

    /**
     * The warning carries no data; true is sent only as a signal.
     */
    override fun onSignalQualityWarning() {
        signalQualityEventSink?.success(true)
    }

}
