/*
 * Bridges a native library, reached through JNA as ZenLiteNative, to Flutter. One method channel
 * takes log-level changes and per-device callback subscriptions, and ten event channels carry
 * results back to Dart. onAttachedToEngine must run first, because it creates the channel,
 * registers the native log callback and installs the stream handlers that fill the sink fields. A
 * setCallback call then registers one JNA callback for a device handle and label, and holds it in
 * nativeCallbacks. When native code fires that callback, it copies the native data into maps and
 * lists and posts them to the matching sink, tagged with the device handle.
 */
package tech.velvivan.liboxyz

import util.LogLevel
import util.Logger
import com.sun.jna.Pointer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import tech.velvivan.zenlitecore.ZenLiteNative
import tech.velvivan.zenlitejna.bridge.OnAttentionCallback
import tech.velvivan.zenlitejna.bridge.OnEEGDataCallback
import tech.velvivan.zenlitejna.bridge.OnEEGStatsCallback
import tech.velvivan.zenlitejna.bridge.OnIMUDataCallback
import tech.velvivan.zenlitejna.bridge.OnLogCallback
import tech.velvivan.zenlitejna.bridge.OnMeditationCallback
import tech.velvivan.zenlitejna.bridge.OnPPGDataCallback
import tech.velvivan.zenlitejna.bridge.OnSleepStageCallback
import tech.velvivan.zenlitejna.bridge.OnValueCallback
import tech.velvivan.zenlitejna.bridge.PPGAlgoData
import tech.velvivan.zenlitejna.bridge.PPGRawData
import tech.velvivan.zenlitejna.bridge.Point3D

class OxyZenPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /// Receives method calls from Flutter and forwards native log lines to it
    private lateinit var channel: MethodChannel

    /**
     * Each sink is set by its event channel's onListen and cleared by its onCancel in
     * onAttachedToEngine. Native callbacks read the field only inside the posted block, so an
     * event that arrives while no Dart listener is attached is dropped by the ?. check. Each
     * stream has one sink shared by every device, which is why each event also carries the device
     * handle.
     */
    private var eegDataSink: io.flutter.plugin.common.EventChannel.EventSink? = null
    private var eegStatsSink: io.flutter.plugin.common.EventChannel.EventSink? = null
    private var attentionSink: io.flutter.plugin.common.EventChannel.EventSink? = null
    private var stableAttentionSink: io.flutter.plugin.common.EventChannel.EventSink? = null
    private var meditationSink: io.flutter.plugin.common.EventChannel.EventSink? = null
    private var eogSink: io.flutter.plugin.common.EventChannel.EventSink? = null
    private var stressSink: io.flutter.plugin.common.EventChannel.EventSink? = null
    private var imuDataSink: io.flutter.plugin.common.EventChannel.EventSink? = null
    private var ppgDataSink: io.flutter.plugin.common.EventChannel.EventSink? = null
    private var sleepStageSink: io.flutter.plugin.common.EventChannel.EventSink? = null

    /** Callbacks handed to native code, by device and label: native code holds only a pointer. */
    private val nativeCallbacks = mutableMapOf<String, Any>()

    /**
     * Stores the callback under key, replacing any earlier entry for that key, and returns it
     * unchanged so it can be passed inline to the native setter. With JNA, a callback object that
     * becomes unreachable can be collected while native code still holds its pointer, so this map
     * keeps each registered callback reachable.
     */
    private fun <T : Any> keep(key: String, callback: T): T = callback.also { nativeCallbacks[key] = it }
    /**
     * Flutter's standard codec delivers a Dart int as Int when it fits in 32 bits and as Long
     * otherwise, so an Int is widened before wrapping; for example, Int 4096 becomes
     * Pointer(4096L). Any other type, including null, yields null.
     */
    private fun toPointer(arguments: Any?): Pointer? =
        when (arguments) {
            is Int -> arguments.toLong()
            is Long -> arguments
            else -> null
        }?.let { Pointer(it) }

    /**
     * channel is assigned before the log callback is registered because that callback reads it on
     * every native log line, and an unset lateinit property would throw.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tech.velvivan.liboxyz/method")
        channel.setMethodCallHandler(this)

        // The log callback is kept under the fixed key "log", so a later attach replaces that
        // entry. Each native message reaches Dart as an "oxyzen_log" method call made from the
        // main-thread block.
        ZenLiteNative.zl_set_log_callback(keep("log", OnLogCallback { message -> Logger.runOnMain { channel.invokeMethod("oxyzen_log", message) } }))


        // Each channel name here matches a label accepted by setCallback, and each handler only
        // stores or clears its sink field. A second onListen on the same stream therefore replaces
        // the earlier sink.
        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_sleep_stage").setStreamHandler(
            object : io.flutter.plugin.common.EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                    sleepStageSink = events
                }

                override fun onCancel(arguments: Any?) {
                    sleepStageSink = null
                }
            }
        )

        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_attention")
            .setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                        attentionSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        attentionSink = null
                    }
                }
            )

        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_stable_attention")
            .setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                        stableAttentionSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        stableAttentionSink = null
                    }
                }
            )

        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_meditation")
            .setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                        meditationSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        meditationSink = null
                    }
                }
            )

        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_eog")
            .setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                        eogSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        eogSink = null
                    }
                }
            )

        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_stress")
            .setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                        stressSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        stressSink = null
                    }
                }
            )

        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_ppg_data")
            .setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                        ppgDataSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        ppgDataSink = null
                    }
                }
            )

        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_eeg_data")
            .setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                        eegDataSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        eegDataSink = null
                    }
                }
            )

        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_eeg_stats")
            .setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                        eegStatsSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        eegStatsSink = null
                    }
                }
            )

        io.flutter.plugin.common.EventChannel(flutterPluginBinding.binaryMessenger, "oxyzen_imu_data")
            .setStreamHandler(
                object : io.flutter.plugin.common.EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: io.flutter.plugin.common.EventChannel.EventSink) {
                        imuDataSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        imuDataSink = null
                    }
                }
            )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is cleared here; entries in nativeCallbacks and the sink fields
        // keep their current values.
        channel.setMethodCallHandler(null)
    }

    /**
     * Both handled methods reply before returning, on the thread that delivered the call; any
     * other method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setLogLevel" -> {
                val level = call.arguments as Int
                // Only levels strictly between NONE and DEBUG reach the native library. A level
                // equal to either bound, or outside them, is answered with false and leaves the
                // native level as it was.
                if (level < LogLevel.DEBUG.value() && level > LogLevel.NONE.value()) {
                    ZenLiteNative.zl_set_log_level(level)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }

            "setCallback" -> {
                // If enabled is missing, !! throws here, before any map entry or native
                // registration changes.
                val enabled = call.argument<Boolean>("enabled")!!
                // The device pointer is echoed back as the first element of every event
                val devicePointer = when (val arg = call.argument<Any>("devicePointer")!!) {
                    is Int -> arg.toLong()
                    is Long -> arg
                    else -> null
                }
                // devicePointer is already a Long or null, so toPointer only wraps it. A missing
                // or non-integer handle gives a null pointer; in that case no native setter runs,
                // but the reply is still true.
                val pointer = toPointer(devicePointer)
                // Combines handle and label; for example, handle 4096 with label oxyzen_eeg_data
                // gives "4096 oxyzen_eeg_data". Each device therefore holds one callback per
                // stream, and enabling the same pair again replaces the earlier callback in the
                // map.
                val key = "$devicePointer " + call.argument<String>("label")
                // The held reference is dropped whenever enabled is false, even for a null pointer
                // or an unknown label. The native unregistration below runs only for a valid
                // pointer and a known label.
                if (!enabled) nativeCallbacks.remove(key)
                pointer?.let {
                    // Each branch either registers a newly built callback kept under key, or
                    // passes null to the same native setter to unregister. An unknown label falls
                    // to else and changes nothing native, and a missing label makes !! throw here.
                    when (call.argument<String>("label")!!) {
                        "oxyzen_eeg_data" -> if (enabled) ZenLiteNative.zl_set_eeg_data_callback(it, keep(key, OnEEGDataCallback { _, packet ->
                            // Native memory is read on the callback thread, before switching to main
                            val eegData = mapOf("sequence_num" to packet.sequence_num, "eeg_data" to packet.eeg_data.getFloatArray(0, packet.eeg_size))
                            // The posted block captures only the copied map, not the native
                            // packet, so its contents do not depend on native memory once the
                            // callback returns.
                            Logger.runOnMain { eegDataSink?.success(listOf(devicePointer, eegData)) }
                        }))
                        else ZenLiteNative.zl_set_eeg_data_callback(it, null)

                        "oxyzen_stable_attention" -> if (enabled) ZenLiteNative.zl_set_stable_attention_callback(it, keep(key, OnValueCallback { deviceId, stableAttention ->
                            Logger.log("OxyZen [$deviceId] stable_attention=$stableAttention")
                            // The log line uses the device id supplied by native code, but the
                            // event carries the handle from the setCallback call.
                            Logger.runOnMain { stableAttentionSink?.success(listOf(devicePointer, stableAttention.toDouble())) }
                        }))
                        else ZenLiteNative.zl_set_stable_attention_callback(it, null)

                        "oxyzen_imu_data" -> if (enabled) ZenLiteNative.zl_set_imu_data_callback(it, keep(key, OnIMUDataCallback { _, data ->
                            data.acc_data?.let { accData ->
                                val imuData = mutableMapOf<String, Any>(
                                    "sequence_num" to data.acc_data.sequence_num,
                                    "acc_data" to accData.data.toArray(accData.size).map { d -> (d as Point3D).let { p -> mapOf("x" to p.x.toDouble(), "y" to p.y.toDouble(), "z" to p.z.toDouble()) } }
                                        .let { points -> mapOf("x" to points.map { i -> i["x"] }, "y" to points.map { i -> i["y"] }, "z" to points.map { i -> i["z"] }) },
                                    "head" to data.head,
                                    "body" to data.body,
                                ).apply {
                                    // As with acc_data above, gyro samples are read as size
                                    // Point3D structs and regrouped from a list of points into
                                    // three parallel lists. For example, points (1,2,3) and
                                    // (4,5,6) become x [1.0, 4.0], y [2.0, 5.0] and z [3.0, 6.0].
                                    // The gyro_data key is added only when its pointer is
                                    // non-null.
                                    data.gyro_data?.let { gyroData ->
                                        put(
                                            "gyro_data", gyroData.data.toArray(gyroData.size).map { d -> (d as Point3D).let { p -> mapOf("x" to p.x.toDouble(), "y" to p.y.toDouble(), "z" to p.z.toDouble()) } }
                                                .let { points -> mapOf("x" to points.map { i -> i["x"] }, "y" to points.map { i -> i["y"] }, "z" to points.map { i -> i["z"] }) },
                                        )
                                    }

                                    // Yaw, pitch and roll are each copied as size floats from
                                    // their own native array. The euler_angle_data key is absent
                                    // when that pointer is null.
                                    data.euler_angle_data?.let { eulerAngleData ->
                                        put(
                                            "euler_angle_data",
                                            mapOf(
                                                "yaw" to eulerAngleData.yaw.getFloatArray(0, eulerAngleData.size),
                                                "pitch" to data.euler_angle_data.pitch.getFloatArray(0, eulerAngleData.size),
                                                "roll" to data.euler_angle_data.roll.getFloatArray(0, eulerAngleData.size),
                                            )
                                        )
                                    }
                                }
                                // A packet whose acc_data is null emits nothing, even if it has
                                // gyro or Euler data, because building and sending the map both
                                // sit inside the acc_data null check.
                                Logger.runOnMain { imuDataSink?.success(listOf(devicePointer, imuData)) }
                            }
                        }))

                        else ZenLiteNative.zl_set_imu_data_callback(it, null)

                        "oxyzen_attention" -> {
                            // The event holds three values: the handle, then attention and
                            // attentionEOG, both widened to Double.
                            if (enabled) {
                                ZenLiteNative.zl_set_attention_callback(it, keep(key, OnAttentionCallback { deviceId, attention, attentionEOG ->
                                    Logger.log("OxyZen [$deviceId] attention=$attention, attentionEOG=$attentionEOG")
                                    Logger.runOnMain {
                                        attentionSink?.success(
                                            listOf(
                                                devicePointer, attention.toDouble(), attentionEOG.toDouble()
                                            )
                                        )
                                    }
                                }))
                            } else {
                                ZenLiteNative.zl_set_attention_callback(it, null)
                            }
                        }

                        "oxyzen_meditation" -> run {
                            if (enabled) {
                                // The second callback argument is ignored; only median and lq
                                // follow the handle in the event.
                                ZenLiteNative.zl_set_meditation_callback(it, keep(key, OnMeditationCallback { _, _, median, lq ->
                                    Logger.runOnMain { meditationSink?.success(listOf(devicePointer, median.toDouble(), lq.toDouble())) }
                                }))
                            } else {
                                ZenLiteNative.zl_set_meditation_callback(it, null)
                            }
                        }

                        "oxyzen_sleep_stage" -> {
                            if (enabled) {
                                // stage is forwarded in the type the native callback supplies,
                                // while confidence and drowsiness are widened to Double.
                                ZenLiteNative.zl_set_sleep_stage_callback(it, keep(key, OnSleepStageCallback { deviceId, stage, confidence, drowsiness ->
                                    Logger.log("[$deviceId] stage=$stage, conf=$confidence, drowsiness=$drowsiness")
                                    Logger.runOnMain { sleepStageSink?.success(listOf(devicePointer, stage, confidence.toDouble(), drowsiness.toDouble())) }
                                }))
                            } else {
                                ZenLiteNative.zl_set_sleep_stage_callback(it, null)
                            }
                        }

                        "oxyzen_ppg_data" -> {
                            if (enabled) {
                                // The sequence number, report rate, respiratory rate and
                                // respiratory state are always in the map. The three array entries
                                // added below appear only when their native pointers are non-null.
                                ZenLiteNative.zl_set_ppg_data_callback(it, keep(key, OnPPGDataCallback { _, data ->
                                    val ppgData = mutableMapOf<String, Any>(
                                        "sequence_num" to data.sequence_num,
                                        "report_rate" to data.report_rate.toDouble(),
                                        "respiratory_rate" to data.respiratory_rate.toDouble(),
                                        "respiratory_state" to data.respiratory_state
                                    ).apply {
                                        // respiratory_curve_size floats are copied from the native
                                        // curve into a FloatArray.
                                        data.respiratory_curve?.let { curve ->
                                            put("respiratory_curve", curve.getFloatArray(0, data.respiratory_curve_size))
                                        }
                                        // raw_data_size PPGRawData structs are read, and each
                                        // becomes a map of its four counts.
                                        data.raw_data?.let { rawData ->
                                            put(
                                                "raw_data", rawData.toArray(data.raw_data_size)
                                                    .map { d -> (d as PPGRawData).let { r -> mapOf("green1_count" to r.green1_count, "green2_count" to r.green2_count, "ir_count" to r.ir_count, "red_count" to r.red_count) } }
                                            )
                                        }
                                        // algo_data_size PPGAlgoData structs are read into one map
                                        // each. Float fields are widened to Double, and the other
                                        // fields keep the types the struct gives them.
                                        data.algo_data?.let { algoData ->
                                            put(
                                                "algo_data", algoData.toArray(data.algo_data_size)
                                                    .map { d -> (d as PPGAlgoData).let { r -> mapOf("hr" to r.hr.toDouble(), "hr_conf" to r.hr_conf, "rr" to r.rr.toDouble(), "rr_conf" to r.rr_conf, "activity" to r.activity, "spo2" to r.spo2.toDouble(), "spo2_r" to r.spo2_r.toDouble(), "spo2_conf" to r.spo2_conf, "spo2_progress" to r.spo2_progress, "spo2_lsq_flag" to r.spo2_lsq_flag, "spo2_mt_flag" to r.spo2_mt_flag, "spo2_lp_flag" to r.spo2_lp_flag, "spo2_ur_flag" to r.spo2_ur_flag, "hrv" to r.hrv.toDouble(), "hrv_stress" to r.hrv_stress.toDouble(), "stress" to r.stress.toDouble(), "spo2_state" to r.spo2_state, "contact_state" to r.contact_state) } }
                                            )
                                        }
                                    }
                                    Logger.runOnMain {
                                        ppgDataSink?.success(
                                            listOf(
                                                devicePointer, ppgData
                                            ))
                                    }
                                }))
                            } else {
                                ZenLiteNative.zl_set_ppg_data_callback(it, null)
                            }
                        }

                        "oxyzen_stress" -> {
                            if (enabled) {
                                // Stress, stable attention and eye movement share the
                                // OnValueCallback type, but each registration is a separate object
                                // under its own key. Disabling one of them leaves the others
                                // registered.
                                ZenLiteNative.zl_set_stress_callback(it, keep(key, OnValueCallback { _, stress ->
                                    Logger.runOnMain {
                                        stressSink?.success(
                                            listOf(
                                                devicePointer, stress.toDouble()
                                            )
                                        )
                                    }
                                }))
                            } else {
                                ZenLiteNative.zl_set_stress_callback(it, null)
                            }
                        }

                        "oxyzen_eog" -> {
                            if (enabled) {
                                // The oxyzen_eog label is wired to the native eye-movement setter,
                                // and each value is sent after the handle as a Double.
                                ZenLiteNative.zl_set_eye_movement_callback(it, keep(key, OnValueCallback { _, eyeMovement ->
                                    Logger.runOnMain { eogSink?.success(listOf(devicePointer, eyeMovement.toDouble())) }
                                }))
                            } else {
                                ZenLiteNative.zl_set_eye_movement_callback(it, null)
                            }
                        }

                        "oxyzen_eeg_stats" -> {
                            if (enabled) {
                                // The six band values are widened to Double and keyed by band
                                // name; unlike the EEG and PPG data events, no sequence number is
                                // sent.
                                ZenLiteNative.zl_set_eeg_stats_callback(it, keep(key, OnEEGStatsCallback { _, stats ->
                                    val eegStats = mapOf<String, Any>(
                                        "alpha" to stats.alpha.toDouble(),
                                        "theta" to stats.theta.toDouble(),
                                        "delta" to stats.delta.toDouble(),
                                        "gamma" to stats.gamma.toDouble(),
                                        "lowBeta" to stats.lowBeta.toDouble(),
                                        "highBeta" to stats.highBeta.toDouble(),
                                    )
                                    Logger.runOnMain {
                                        eegStatsSink?.success(
                                            listOf(
                                                devicePointer, eegStats
                                            )
                                        )
                                    }
                                }))
                            } else {
                                ZenLiteNative.zl_set_eeg_stats_callback(it, null)
                            }
                        }

                        else -> {}
                    }
                }
                // Replies true even when no native setter ran, such as for a null pointer or an
                // unknown label, so success does not confirm that a registration took place.
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }
    }
}
