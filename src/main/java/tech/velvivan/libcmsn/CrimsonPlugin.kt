/*
 * Bridges a native EEG headset library, reached through JNA, to Flutter by way of one method
 * channel and ten event channels. Dart calls "setCallback" with a device handle and a label, and
 * the plugin registers or clears the matching native callback for that device. When native code
 * fires, a report method copies the native data into plain lists and maps. It then hands a send to
 * the matching EventSink through PluginLog.post, as a two-element list of device handle and
 * payload. Callback objects are kept in nativeCallbacks so that they stay reachable while native
 * code may call them.
 */
package tech.velvivan.libcmsn

import com.sun.jna.Pointer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import tech.velvivan.crimsonjna.bridge.BrainWaveStats
import tech.velvivan.crimsonjna.bridge.EEGData
import tech.velvivan.crimsonjna.bridge.ImuData
import tech.velvivan.crimsonjna.bridge.OnAttentionCallback
import tech.velvivan.crimsonjna.bridge.OnContactStateChangeCallback
import tech.velvivan.crimsonjna.bridge.OnEEGDataCallback
import tech.velvivan.crimsonjna.bridge.OnEEGStatsCallback
import tech.velvivan.crimsonjna.bridge.OnIMUDataCallback
import tech.velvivan.crimsonjna.bridge.OnLeadOffCallback
import tech.velvivan.crimsonjna.bridge.OnLogCallback
import tech.velvivan.crimsonjna.bridge.OnMeditationCallback
import tech.velvivan.crimsonjna.bridge.OnOrientationChangeCallback
import tech.velvivan.crimsonjna.bridge.OnSignalQualityWarningCallback
import tech.velvivan.crimsonjna.bridge.OnSocialEngagementCallback
import tech.velvivan.crimsonjna.bridge.Point3D
import tech.velvivan.crimsonsdk.CrimsonNative
import util.LogLevel
import util.PluginLog

/** CrimsonPlugin */
class CrimsonPlugin :
    FlutterPlugin,
    MethodCallHandler {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Each sink is set by its EventChannel's onListen and cleared by onCancel, so null means Dart
     * has no listener. Report methods use ?. on these fields, so events that arrive while no
     * listener is attached are dropped without error.
     */
    private var contactSink: EventSink? = null
    private var leadOffSink: EventSink? = null
    private var eegDataSink: EventSink? = null
    private var brainWaveSink: EventSink? = null
    private var attentionSink: EventSink? = null
    private var stableAttentionSink: EventSink? = null
    private var meditationSink: EventSink? = null
    private var socialSink: EventSink? = null
    private var imuDataSink: EventSink? = null
    private var orientationSink: EventSink? = null

    /** Callbacks handed to native code, by device and label: native code holds only a pointer. */
    private val nativeCallbacks = mutableMapOf<String, Any>()

    /**
     * Stores the callback under key, replacing any earlier entry with that key, and returns the
     * same object so it can be passed inline to a native setter. The map's strong reference keeps
     * the JNA callback from being garbage-collected while native code still holds its pointer.
     */
    private fun <T : Any> keep(key: String, callback: T): T = callback.also { nativeCallbacks[key] = it }

    /**
     * Sets up the method channel, the native log hook and ten event channels, each on the same
     * binary messenger. Any Dart code that uses these channels must use the same channel names.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tech.velvivan.libcmsn/method")
        channel.setMethodCallHandler(this)
        // The log callback is stored under the fixed key "log", so it is never removed by
        // setCallback, whose keys always begin with a device handle. Native log lines reach Dart
        // as "crimson_log" calls through sendLogToDart.
        CrimsonNative.cmsn_set_log_callback(keep("log", OnLogCallback { msg -> PluginLog.post { sendLogToDart(msg) } }))

        // Every event channel below follows the same pattern, binding one sink field to one
        // channel name. Renaming a channel here breaks the Dart stream that listens on it.
        EventChannel(flutterPluginBinding.binaryMessenger, "crimson_stable_attention")
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(
                        arguments: Any?,
                        events: EventSink,
                    ) {
                        stableAttentionSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        stableAttentionSink = null
                    }
                },
            )

        EventChannel(flutterPluginBinding.binaryMessenger, "crimson_attention").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventSink,
                ) {
                    attentionSink = events
                }

                override fun onCancel(arguments: Any?) {
                    attentionSink = null
                }
            },
        )
        EventChannel(flutterPluginBinding.binaryMessenger, "crimson_meditation").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventSink,
                ) {
                    meditationSink = events
                }

                override fun onCancel(arguments: Any?) {
                    meditationSink = null
                }
            },
        )
        EventChannel(
            flutterPluginBinding.binaryMessenger,
            "crimson_social_engagement",
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventSink,
                ) {
                    socialSink = events
                }

                override fun onCancel(arguments: Any?) {
                    socialSink = null
                }
            },
        )
        EventChannel(flutterPluginBinding.binaryMessenger, "crimson_eeg_data").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventSink,
                ) {
                    eegDataSink = events
                }

                override fun onCancel(arguments: Any?) {
                    eegDataSink = null
                }
            },
        )
        EventChannel(flutterPluginBinding.binaryMessenger, "crimson_brain_wave").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventSink,
                ) {
                    brainWaveSink = events
                }

                override fun onCancel(arguments: Any?) {
                    brainWaveSink = null
                }
            },
        )
        EventChannel(flutterPluginBinding.binaryMessenger, "crimson_imu_data").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventSink,
                ) {
                    imuDataSink = events
                }

                override fun onCancel(arguments: Any?) {
                    imuDataSink = null
                }
            },
        )
        EventChannel(flutterPluginBinding.binaryMessenger, "crimson_contact").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventSink,
                ) {
                    contactSink = events
                }

                override fun onCancel(arguments: Any?) {
                    contactSink = null
                }
            },
        )
        EventChannel(flutterPluginBinding.binaryMessenger, "crimson_lead_off").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventSink,
                ) {
                    leadOffSink = events
                }

                override fun onCancel(arguments: Any?) {
                    leadOffSink = null
                }
            },
        )
        EventChannel(
            flutterPluginBinding.binaryMessenger,
            "crimson_orientation",
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventSink,
                ) {
                    orientationSink = events
                }

                override fun onCancel(arguments: Any?) {
                    orientationSink = null
                }
            },
        )
    }

    /**
     * Handles two methods and answers notImplemented for any other. Both handled methods always
     * answer with a boolean, so the Dart side can tell a skipped request from an accepted one only
     * for setLogLevel.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: Result,
    ) {
        when (call.method) {
            "setLogLevel" -> {
                // The argument must arrive as a bare Int; a map or null fails this cast with an
                // exception instead of returning false.
                val level = call.arguments as Int
                // Only levels strictly between NONE and DEBUG reach the native logger; any other
                // is answered with false.
                if (level < LogLevel.DEBUG.level && level > LogLevel.NONE.level) {
                    CrimsonNative.cmsn_set_log_level(level)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "setCallback" -> {
                // Both "enabled" and "devicePointer" are required, and a missing one throws at !!
                // before any native call is made.
                val enabled = call.argument<Boolean>("enabled")!!
                val devicePointer = call.argument<Any>("devicePointer")!!
                // Flutter's standard codec delivers a Dart int as Int when it fits in 32 bits and
                // as Long otherwise, so both are accepted. Any other type yields a null handle.
                val deviceHandle =
                    when (devicePointer) {
                        is Int -> devicePointer.toLong()
                        is Long -> devicePointer
                        else -> null
                    }
                // The same handle is converted twice: p is used for the native calls, and
                // deviceHandle is captured by each callback lambda to tag outgoing events.
                val p = toPointer(deviceHandle)
                // Builds one map key per device and label. For example, handle 12345 with label
                // "onEEGData" gives "12345 onEEGData", and re-enabling that pair replaces the
                // earlier callback. A handle that is neither Int nor Long gives the prefix "null".
                val key = "$deviceHandle " + call.argument<String>("label")
                // On disable the kept callback is dropped here, before the label switch, so this
                // happens even when the pointer is null or the label is not recognised.
                if (!enabled) nativeCallbacks.remove(key)
                // With no usable pointer, no native setter runs, yet the call still answers true
                // below. A missing label throws at !! only when a pointer exists.
                if (p != null) {
                    // Each branch pairs one native setter with one callback type. When enabled it
                    // passes a kept callback, and when disabled it passes null. Labels not listed
                    // fall through to the empty else branch and change nothing natively.
                    when (call.argument<String>("label")!!) {
                        "onEEGData" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_eeg_data_callback(
                                    p,
                                    keep(key, OnEEGDataCallback { cId, eegData ->
                                    reportEegData(
                                        deviceHandle,
                                        cId,
                                        eegData,
                                    )
                                }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_eeg_data_callback(p, null)
                            }
                        }
                        "onIMUData" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_imu_data_callback(
                                    p,
                                    keep(key, OnIMUDataCallback { cId, imuData ->
                                    reportImuData(
                                        deviceHandle,
                                        cId,
                                        imuData,
                                    )
                                }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_imu_data_callback(p, null)
                            }
                        }
                        "onBrainWave" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_eeg_stats_callback(
                                    p,
                                    keep(key, OnEEGStatsCallback { cId, data -> reportBrainWave(deviceHandle, cId, data) }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_eeg_stats_callback(p, null)
                            }
                        }
                        "onAttention" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_attention_callback(
                                    p,
                                    keep(key, OnAttentionCallback { cId, attention -> reportAttention(deviceHandle, cId, attention) }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_attention_callback(p, null)
                            }
                        }
                        "onStableAttention" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_stable_attention_callback(
                                    p,
                                    keep(key, OnAttentionCallback { cId, attention ->
                                    reportStableAttention(
                                        deviceHandle,
                                        cId,
                                        attention,
                                    )
                                }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_stable_attention_callback(p, null)
                            }
                        }
                        "onMeditation" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_meditation_callback(
                                    p,
                                    keep(key, OnMeditationCallback { cId, meditation -> reportMeditation(deviceHandle, cId, meditation) }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_meditation_callback(p, null)
                            }
                        }
                        "onSocialEngagement" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_social_engagement_callback(
                                    p,
                                    keep(key, OnSocialEngagementCallback { cId, score ->
                                    reportSocialEngagement(
                                        deviceHandle,
                                        cId,
                                        score,
                                    )
                                }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_social_engagement_callback(p, null)
                            }
                        }
                        "onContactStateChange" -> {
                            // Sending the current contact state first means a new listener gets a
                            // value at once, instead of waiting for the next change. That send is
                            // queued through PluginLog.post, and the native change callback is
                            // registered after it is queued.
                            if (enabled) {
                                // initialization
                                PluginLog.post { sendContactState(deviceHandle, p) }
                                CrimsonNative.cmsn_set_contact_state_change_callback(
                                    p,
                                    keep(key, OnContactStateChangeCallback { cId, state ->
                                    reportContactStateChange(
                                        deviceHandle,
                                        cId,
                                        state,
                                    )
                                }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_contact_state_change_callback(p, null)
                            }
                        }
                        "onLeadOff" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_lead_off_status_callback(
                                    p,
                                    keep(key, OnLeadOffCallback { cId, status, center, side ->
                                    reportLeadOff(
                                        deviceHandle,
                                        cId,
                                        status,
                                        center,
                                        side,
                                    )
                                }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_lead_off_status_callback(p, null)
                            }
                        }
                        "onSignalQualityWarning" -> {
                            // Unlike the other branches, this lambda does not capture
                            // deviceHandle, so the resulting call to Dart carries only the native
                            // id string.
                            if (enabled) {
                                CrimsonNative.cmsn_set_signal_quality_warning_callback(
                                    p,
                                    keep(key, OnSignalQualityWarningCallback { cId, warn ->
                                    reportSignalQualityWarning(
                                        cId,
                                        warn,
                                    )
                                }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_signal_quality_warning_callback(p, null)
                            }
                        }
                        "onOrientationChange" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_orientation_change_callback(
                                    p,
                                    keep(key, OnOrientationChangeCallback { cId, orientation ->
                                    reportOrientationChange(
                                        deviceHandle,
                                        cId,
                                        orientation,
                                    )
                                }),
                                )
                            } else {
                                CrimsonNative.cmsn_set_orientation_change_callback(p, null)
                            }
                        }
                        else -> {}
                    }
                }
                // Reached for every label and pointer outcome that did not throw, so true only
                // means the request was read.
                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Sends a map keyed "side" and "center" on the lead-off stream. The raw ints from native code
     * go into that map as they were received.
     */
    private fun reportLeadOff(
        deviceId: Long?,
        cId: String,
        status: Int,
        center: Int,
        side: Int,
    ) {
        PluginLog.post {
            leadOffSink?.success(
                listOf(
                    deviceId,
                    mapOf(
                        "side" to side,
                        "center" to center,
                    ),
                ),
            )
        }
    }

    /**
     * Does not use an event sink. Instead it calls back into Dart on the method channel as
     * "getLeadOffStatus", with the native id string as the argument.
     */
    private fun reportSignalQualityWarning(
        cId: String,
        warn: Int,
    ) {
        PluginLog.post {
            channel.invokeMethod("getLeadOffStatus", cId)
        }
    }

    /**
     * Reads the current contact state synchronously from native code through the device pointer.
     * It is only called from inside a PluginLog.post block, so the read and the send happen
     * together there.
     */
    private fun sendContactState(
        deviceId: Long?,
        p: Pointer,
    ) {
        contactSink?.success(listOf(deviceId, CrimsonNative.cmsn_get_contact_state(p)))
    }

    /**
     * Both the debug log and the send run inside the posted block, not on the thread that native
     * code called from.
     */
    private fun reportContactStateChange(
        deviceId: Long?,
        cId: String,
        state: Int,
    ) {
        PluginLog.post {
            PluginLog.d("[$cId] state=$state")
            contactSink?.success(listOf(deviceId, state))
        }
    }

    /**
     * Forwards the native orientation int unchanged, paired with the device handle.
     */
    private fun reportOrientationChange(
        deviceId: Long?,
        cId: String,
        orientation: Int,
    ) {
        PluginLog.post {
            orientationSink?.success(listOf(deviceId, orientation))
        }
    }

    /**
     * Copies the native buffer before posting. getFloatArray reads eeg_size floats starting at
     * offset 0 into a new Java array, so the posted block holds only JVM data. For example,
     * eeg_size 4 yields a FloatArray of 4 values.
     */
    private fun reportEegData(
        deviceId: Long?,
        cId: String,
        eegData: EEGData.ByReference,
    ) {
        // lead_on is true only when signal_type is exactly 0; every other value is reported as
        // false.
        val data =
            mapOf(
                "sequence_num" to eegData.sequence_num,
                "lead_on" to (eegData.signal_type == 0),
                "eeg_data" to eegData.eeg_data.getFloatArray(0, eegData.eeg_size),
            )
        PluginLog.post { eegDataSink?.success(listOf(deviceId, data)) }
    }

    /**
     * Turns arrays of 3D points into one list per axis, which the Dart side receives as parallel
     * lists. For example, acc samples (1,2,3) and (4,5,6) give x=[1,4], y=[2,5] and z=[3,6].
     */
    private fun reportImuData(
        deviceId: Long?,
        cId: String,
        imuData: ImuData.ByReference,
    ) {
        // Structure.toArray(n) views n consecutive Point3D structures starting at data, so size
        // must match what native code wrote. The cast in each map relies on every element being a
        // Point3D.
        val acc_array = imuData.acc_data.data.toArray(imuData.acc_data.size)
        val acc_x = acc_array.map { (it as Point3D).x }
        val acc_y = acc_array.map { (it as Point3D).y }
        val acc_z = acc_array.map { (it as Point3D).z }
        val gyro_array = imuData.gyro_data.data.toArray(imuData.gyro_data.size)
        val gyro_x = gyro_array.map { (it as Point3D).x }
        val gyro_y = gyro_array.map { (it as Point3D).y }
        val gyro_z = gyro_array.map { (it as Point3D).z }

        // Euler angles are optional, so there are two payload shapes. The euler_angle_data key
        // appears only when the pointer is non-null, and Dart must treat that key as possibly
        // absent.
        val euler = imuData.euler_angle_data
        if (euler != null) {
            // Yaw, pitch and roll are each read with the one shared euler.size, so the three
            // arrays always have equal length.
            val eulerYaw = euler.yaw.getFloatArray(0, euler.size)
            val eulerPitch = euler.pitch.getFloatArray(0, euler.size)
            val eulerRoll = euler.roll.getFloatArray(0, euler.size)
            val data =
                mapOf(
                    "sequence_num" to imuData.acc_data.sequence_num,
                    "acc_data" to
                        mapOf(
                            "x" to acc_x,
                            "y" to acc_y,
                            "z" to acc_z,
                        ),
                    "gyro_data" to
                        mapOf(
                            "x" to gyro_x,
                            "y" to gyro_y,
                            "z" to gyro_z,
                        ),
                    "euler_angle_data" to
                        mapOf(
                            "yaw" to eulerYaw,
                            "pitch" to eulerPitch,
                            "roll" to eulerRoll,
                        ),
                )
            PluginLog.post { imuDataSink?.success(listOf(deviceId, data)) }
        } else {
            val data =
                mapOf(
                    "sequence_num" to imuData.acc_data.sequence_num,
                    "acc_data" to
                        mapOf(
                            "x" to acc_x,
                            "y" to acc_y,
                            "z" to acc_z,
                        ),
                    "gyro_data" to
                        mapOf(
                            "x" to gyro_x,
                            "y" to gyro_y,
                            "z" to gyro_z,
                        ),
                )
            PluginLog.post { imuDataSink?.success(listOf(deviceId, data)) }
        }
    }

    /**
     * Logs on the calling thread, then posts the send. The Float is widened to Double before it
     * crosses the channel, so Dart receives a double.
     */
    private fun reportAttention(
        deviceId: Long?,
        cId: String,
        attention: Float,
    ) {
        PluginLog.d("CMSN [$cId] attention=$attention")
        PluginLog.post {
            attentionSink?.success(
                listOf(
                    deviceId,
                    attention.toDouble(),
                ),
            )
        }
    }

    /**
     * Same shape as reportAttention, but it feeds the separate stable-attention stream and log
     * tag. Native code reaches it through its own setter, with the same callback type as
     * attention.
     */
    private fun reportStableAttention(
        deviceId: Long?,
        cId: String,
        attention: Float,
    ) {
        PluginLog.d("CMSN [$cId] stable_attention=$attention")
        PluginLog.post {
            stableAttentionSink?.success(
                listOf(
                    deviceId,
                    attention.toDouble(),
                ),
            )
        }
    }

    /**
     * Widens the Float score to Double and sends it as [deviceHandle, value] on the meditation
     * stream.
     */
    private fun reportMeditation(
        deviceId: Long?,
        cId: String,
        meditation: Float,
    ) {
        PluginLog.d("[$cId] meditation=$meditation")
        PluginLog.post {
            meditationSink?.success(
                listOf(
                    deviceId,
                    meditation.toDouble(),
                ),
            )
        }
    }

    /**
     * Same [deviceHandle, Double] shape, sent on the social-engagement stream.
     */
    private fun reportSocialEngagement(
        deviceId: Long?,
        cId: String,
        score: Float,
    ) {
        PluginLog.d("[$cId] social=$score")
        PluginLog.post {
            socialSink?.success(
                listOf(
                    deviceId,
                    score.toDouble(),
                ),
            )
        }
    }

    /**
     * Copies the six band values into a name-keyed map of Doubles before posting, so the posted
     * block does not touch the native structure.
     */
    private fun reportBrainWave(
        deviceId: Long?,
        cId: String,
        data: BrainWaveStats.ByReference,
    ) {
        val brainWave =
            mapOf(
                "alpha" to data.alpha.toDouble(),
                "theta" to data.theta.toDouble(),
                "delta" to data.delta.toDouble(),
                "gamma" to data.gamma.toDouble(),
                "lowBeta" to data.lowBeta.toDouble(),
                "highBeta" to data.highBeta.toDouble(),
            )
        PluginLog.post {
            brainWaveSink?.success(
                listOf(
                    deviceId,
                    brainWave,
                ),
            )
        }
    }

    /**
     * Only the method handler is cleared here. Native callbacks and kept entries in
     * nativeCallbacks are left as they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Called from the log callback set in onAttachedToEngine, inside a PluginLog.post block, as a
     * "crimson_log" method call that carries the message text.
     */
    private fun sendLogToDart(msg: String) {
        channel.invokeMethod("crimson_log", msg)
    }

    /**
     * Wraps an Int or Long as a JNA Pointer to that raw address, widening an Int first. Any other
     * input, including null, returns null, which onMethodCall treats as "skip the native call".
     */
    fun toPointer(arguments: Any?): Pointer? {
        val i =
            when (arguments) {
                is Int -> arguments.toLong()
                is Long -> arguments
                else -> null
            }
        return if (i != null) {
            Pointer(i)
        } else {
            null
        }
    }
}
