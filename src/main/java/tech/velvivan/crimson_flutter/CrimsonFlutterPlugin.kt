/*
 * Connects a native headset library, reached through CrimsonNative, to Flutter. A method channel
 * answers two queries. Each event channel turns a Dart listen into registration of a native
 * callback for one device, and a cancel into clearing that callback. Dart names the device by an
 * integer address, which becomes a JNA Pointer. Every callback forwards its value to the event
 * sink through runOnMainThread and is held in nativeCallbacks while native code holds it.
 */
package tech.velvivan.crimson_flutter

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import com.sun.jna.Pointer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import tech.velvivan.crimsonsdk.bridge.EEGData
import tech.velvivan.crimsonsdk.bridge.OnAttentionCallback
import tech.velvivan.crimsonsdk.bridge.OnContactStateChangeCallback
import tech.velvivan.crimsonsdk.bridge.OnEEGDataCallback
import tech.velvivan.crimsonsdk.bridge.OnLeadOffCallback
import tech.velvivan.crimsonsdk.bridge.OnMeditationCallback
import tech.velvivan.crimsonsdk.bridge.OnOrientationChangeCallback
import tech.velvivan.crimsonsdk.bridge.OnSignalQualityWarningCallback

/** CrimsonFlutterPlugin */
class CrimsonFlutterPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  /** Callbacks handed to native code, by device and kind: native code holds only a pointer. */
  private val nativeCallbacks = mutableMapOf<String, Any>()

  /**
   * Stores the callback and returns it, so it can be wrapped around the object passed to native
   * code. Keys are the pointer's text plus the setter name, so a second listen on the same device
   * and kind replaces the earlier entry.
   */
  private fun <T : Any> keep(key: String, callback: T): T = callback.also { nativeCallbacks[key] = it }


  /**
   * The method handler is set on the engine's Dart executor before the event channels are
   * registered on the binding's messenger.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "crimson_flutter")
    channel.setMethodCallHandler(this)

    registerEventChannels(flutterPluginBinding.binaryMessenger)
  }


  /**
   * Called from both onAttachedToEngine and registerWith, so each path registers the same channel
   * names.
   */
  fun registerEventChannels(messenger: BinaryMessenger) {

    // Dart passes the native device handle as an Int or Long address
    val getSensorPointer: (sensor: Any?) -> Pointer? = { sensor ->
      val id = (sensor as? Int)?.toLong() ?: sensor as? Long
      if (id != null) {
        // An Int address such as 4096 is widened to 4096L first, so both Int and Long handles
        // reach this point. Any other argument, including null, yields null, and the handler then
        // does nothing.
        Pointer(id)
      } else {
        // A null here makes both onListen and onCancel skip the native call.
        null
      }
    }
        //leadoff status eventchannels
    EventChannel(messenger, "crimson_lead_off").setStreamHandler(
            object : EventChannel.StreamHandler {
              override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // Logs the name of the thread that runs onListen.
                log("Thread name ${Thread.currentThread().name}")

                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  // leftStatus goes out under the key "center" and rightStatus under the key
                  // "side". errCode is only logged.
                  CrimsonNative.cmsn_set_lead_off_status_callback(sensorPointer, keep("$sensorPointer cmsn_set_lead_off_status_callback", object : OnLeadOffCallback {
                    @SuppressLint("BinaryOperationInTimber")
                    override fun invoke(deviceId: String, errCode: Int, leftStatus: Int, rightStatus: Int) {
                      log("deviceId=${deviceId}, msgId=${errCode}, center=${leftStatus}, side=${rightStatus}")
                      runOnMainThread {
                        // The sink call is handed to runOnMainThread rather than made on the
                        // callback's own thread.
                        events.success(mapOf("side" to rightStatus, "center" to leftStatus))
                      }
                    }
                  }))
                }
              }

              // Passing null to the native setter clears that device's lead-off callback. The
              // entry in nativeCallbacks is left as it is.
              override fun onCancel(arguments: Any?) {
                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  CrimsonNative.cmsn_set_lead_off_status_callback(sensorPointer, null)
                }
              }
            }
    )

    //quality eventchannels
    EventChannel(messenger, "crimson_signal_quality_warning").setStreamHandler(
            object : EventChannel.StreamHandler {
              override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                log("Thread name ${Thread.currentThread().name}")
                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  // Besides forwarding the status, this callback asks Dart for the lead-off status
                  // of the reporting device.
                  CrimsonNative.cmsn_set_signal_quality_warning_callback(sensorPointer, keep("$sensorPointer cmsn_set_signal_quality_warning_callback", object : OnSignalQualityWarningCallback {
                    @SuppressLint("BinaryOperationInTimber")
                    override fun invoke(deviceId: String, status: Int) {
                      log("quality=${status}")
                      runOnMainThread {
                        events.success(status)
                        // The getLeadOffStatus call is made inside the same runOnMainThread block
                        // as the event, after it. It uses channel, so channel must already be set,
                        // which both registration paths ensure.
                        channel.invokeMethod("getLeadOffStatus", deviceId)
                      }
                    }
                  }))
                }
              }

              override fun onCancel(arguments: Any?) {
                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  CrimsonNative.cmsn_set_signal_quality_warning_callback(sensorPointer, null)
                }
              }
            }
    )

    //attention eventchannels
    EventChannel(messenger, "crimson_attention").setStreamHandler(
            object : EventChannel.StreamHandler {
              @SuppressLint("BinaryOperationInTimber")
              override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                log("Thread name ${Thread.currentThread().name}")

                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  // The Float attention value is widened to Double before it is sent to Dart.
                  CrimsonNative.cmsn_set_attention_callback(sensorPointer, keep("$sensorPointer cmsn_set_attention_callback", object : OnAttentionCallback {
                    @SuppressLint("BinaryOperationInTimber")
                    override fun invoke(deviceId: String, attention: Float) {
                      log("on attention Thread name ${Thread.currentThread().name}")
                      runOnMainThread { events.success(attention.toDouble()) }
                    }
                  }))
                }
              }
              // Clears only the attention callback of the device named by the arguments.
              override fun onCancel(arguments: Any?) {
                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  CrimsonNative.cmsn_set_attention_callback(sensorPointer, null)
                }
              }
            }
    )

    //meditation eventchannels
    EventChannel(messenger, "crimson_meditation").setStreamHandler(
            object : EventChannel.StreamHandler {
              @SuppressLint("BinaryOperationInTimber")
              override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                log("Thread name ${Thread.currentThread().name}")

                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  // Uses the same pattern as attention: the Float meditation value is sent as a
                  // Double, and the callback is kept under its own key.
                  CrimsonNative.cmsn_set_meditation_callback(
                          sensorPointer,
                          keep("$sensorPointer cmsn_set_meditation_callback", object : OnMeditationCallback {
                            @SuppressLint("BinaryOperationInTimber")
                            override fun invoke(deviceId: String, meditation: Float) {
                              log("on meditation Thread name ${Thread.currentThread().name}")
                              runOnMainThread { events.success(meditation.toDouble()) }
                            }

                          }))
                }
              }

              override fun onCancel(arguments: Any?) {
                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  CrimsonNative.cmsn_set_meditation_callback(sensorPointer, null)
                }
              }
            }
    )

    //eeg raw data eventchannels
    EventChannel(messenger, "crimson_eeg_data").setStreamHandler(
            object : EventChannel.StreamHandler {
              @SuppressLint("BinaryOperationInTimber")
              override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                log("Thread name ${Thread.currentThread().name}")
                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  // The callback object is kept alive for as long as the native side may call it
                  // with sample buffers.
                  CrimsonNative.cmsn_set_eeg_data_callback(
                          sensorPointer,
                          keep("$sensorPointer cmsn_set_eeg_data_callback", object : OnEEGDataCallback {
                            @SuppressLint("BinaryOperationInTimber")
                            override fun invoke(sensorId: String, eegData: EEGData.ByReference?) {
                              log("onEEG Thread name ${Thread.currentThread().name}")
                              // Copies eeg_size floats, starting at offset 0 of the native
                              // buffer, into a DoubleArray, which Dart receives as a list of
                              // doubles. The copy runs here, while the native buffer is valid;
                              // only the sink call is posted. A null structure sends nothing.
                              val samples = eegData?.eeg_data?.getFloatArray(0, eegData.eeg_size)?.map { it.toDouble() }?.toDoubleArray() ?: return
                              // samples is built before the block is posted, so the block captures
                              // only the Kotlin array.
                              runOnMainThread {events.success(samples)}

                            }
                          }))
                }
              }
              override fun onCancel(arguments: Any?) {
                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  CrimsonNative.cmsn_set_eeg_data_callback(sensorPointer, null)
                }
              }
            }
    )

    //eeg contact eventchannels
    EventChannel(messenger, "crimson_contact").setStreamHandler(
            object : EventChannel.StreamHandler {
              override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                log("Thread name ${Thread.currentThread().name}")

                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  // The contact status Int is forwarded unchanged and without logging.
                  CrimsonNative.cmsn_set_contact_state_change_callback(sensorPointer, keep("$sensorPointer cmsn_set_contact_state_change_callback", object : OnContactStateChangeCallback {
                    override fun invoke(sensorId: String, status: Int) {
                      runOnMainThread { events.success(status) }
                    }
                  }))
                }

              }

              override fun onCancel(arguments: Any?) {
                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  CrimsonNative.cmsn_set_contact_state_change_callback(sensorPointer, null)
                }
              }
            }
    )

    //headdress rotate eventchannels
    EventChannel(messenger, "set_orientation_change").setStreamHandler(
            object : EventChannel.StreamHandler {
              // This channel's name has no crimson_ prefix, so Dart must listen on
              // set_orientation_change exactly.
              override fun onListen(arguments: Any?, events: EventChannel.EventSink) {

                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  CrimsonNative.cmsn_set_orientation_change_callback(sensorPointer, keep("$sensorPointer cmsn_set_orientation_change_callback", object : OnOrientationChangeCallback {
                    override fun invoke(sensorId: String, status: Int) {
                      // The orientation status Int is passed through unchanged.
                      runOnMainThread { events.success(status) }
                    }
                  }))
                }

              }

              override fun onCancel(arguments: Any?) {
                val sensorPointer: Pointer? = getSensorPointer(arguments)
                if(sensorPointer != null) {
                  CrimsonNative.cmsn_set_orientation_change_callback(sensorPointer, null)
                }
              }
            }
    )


  }

  /**
   * Methods are matched by exact name. Any other name gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when {
      // Replies with the Android release string, for example "Android 13".
      call.method.equals("getPlatformVersion") -> result.success("Android ${Build.VERSION.RELEASE}")

      call.method.equals("nativeTest") -> {
        // nativeTest creates a device, logs the status returned when clearing its attention
        // callback and replies with it.
        val device = CrimsonNative.cmsn_create_device("aabbccddee")
        // The status returned by the native setter is passed back to Dart as is.
        val status = CrimsonNative.cmsn_set_attention_callback(device, null)
        Log.d("test", "set attention callback ${status}")
        result.success(status)
      }

      else -> result.notImplemented()
    }
  }

  /**
   * Only the method handler is cleared here. The event channel handlers set in
   * registerEventChannels are not touched.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * Holds registerWith, the static entry point the plugin uses with a Registrar.
   */
  companion object {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      // Uses the same channel name as onAttachedToEngine, so Dart reaches either path the same
      // way.
      val channel = MethodChannel(registrar.messenger(), "crimson_flutter")
      var plugin = CrimsonFlutterPlugin()
      // channel is lateinit and the quality callback reads it, so it is assigned before the event
      // channels are registered. Reading it unassigned would throw.
      plugin.channel = channel
      channel.setMethodCallHandler(plugin)
      // Event channels use the registrar's messenger, the same one the method channel uses.
      plugin.registerEventChannels(registrar.messenger())
    }

  }


}
