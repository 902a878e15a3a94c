/*
 * Exposes headband pairing, setup, status queries and settings to Flutter over one method channel,
 * and streams headband events over four event channels. Both registration paths lead into the
 * companion's init, which installs every handler on the given messenger. init also takes a
 * function that yields a context at call time. The plugin instance tracks the attached activity
 * through the ActivityAware callbacks, so that function returns the activity while one is attached
 * and the application context otherwise. Method handlers read or write the headband singletons and
 * the FlutterGlobalHeadband holder, while each event listener gets a coroutine that forwards
 * values from a headband channel until Flutter cancels it.
 */
package com.velvivan.focus1

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import tech.velvivan.HeadbandSetup
import tech.velvivan.commonlib.util.Utils
import tech.velvivan.focusnow2.bridge.BridgeActivity
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
import tech.velvivan.headband.GlobalHeadband
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headband.appContext
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headband.utility.DeviceUtil
import timber.log.Timber

/**
 * Bridges the Flutter channels to the headband singletons; it keeps the attached activity to
 * register for activity results and as the context its calls launch from.
 */
class Focus1Plugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {
  /**
   * Kept so onDetachedFromActivity removes this listener from the same binding it was added to;
   * null while no activity is attached.
   */
  private var binding: ActivityPluginBinding? = null
  /**
   * Read by the context fetcher built in onAttachedToEngine; null between detach and reattach,
   * when handlers fall back to the application context.
   */
  private var activity: Activity? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Timber.d("onAttachedToEngine $activity")
    // The context is fetched lazily, on every call, so handlers see the attached activity (or,
    // with none, the application context) rather than one captured at registration.
    Companion.init(flutterPluginBinding.binaryMessenger) {
      activity ?: flutterPluginBinding.applicationContext
    }
  }

  /**
   * Stores both the binding and its activity, then registers for activity results, so detaching
   * can undo each step.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Timber.d("onAttachedToActivity ${binding.activity}")
    this.binding = binding
    activity = binding.activity
    binding.addActivityResultListener(this)
  }

  /**
   * Clearing activity makes later method calls use the application context until an activity
   * attaches again.
   */
  override fun onDetachedFromActivity() {
    binding?.removeActivityResultListener(this)
    binding = null
    activity = null
  }

  /**
   * Configuration changes reuse the full attach path, so the listener is registered on the new
   * binding.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  /**
   * Returns false for every request, so the result is left for other listeners.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    return false
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
  }

  companion object {
    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {
      Timber.d("registerWith ${registrar.activeContext()}")
      init(registrar.messenger()) {
        registrar.activeContext()
      }
    }

    /**
     * Installs one method channel and four event channels on the messenger; contextFetcher may
     * return null, and only the setup branches check it.
     */
    private fun init(messenger: BinaryMessenger, contextFetcher: () -> Context?) {
      Timber.d("debug false")
      MethodChannel(messenger, "focus1_method").setMethodCallHandler(object : MethodChannel.MethodCallHandler {
        override fun onMethodCall(
          call: MethodCall,
          result: MethodChannel.Result) {
          val context = contextFetcher()
          Timber.d("setMethodCallHandler $context ${call.method}")
          when (call.method) {
           "pair" -> {
              try {
                // A missing argument makes !! throw, and the catch below turns that into an error
                // result with code "error" and the exception message.
                val mac = call.argument<String>("mac")!!
                val name = call.argument<String>("name")!!
                val ip = call.argument<String>("ip")!!
                HeadbandManager.pair(mac, name, ip)
                result.success("")
              } catch (e: Exception) {
                result.error("error", e.message, "")
              }
            }
            "unpair" -> {
              HeadbandManager.unpair()
              result.success("")
            }
            "toSetup" -> {
              if (context != null) {
                // Registers a callback that restarts the current context's own class with
                // FLAG_ACTIVITY_CLEAR_TOP, bringing an existing instance back to the top and
                // finishing those above it.
                HeadbandSetup.init(context.applicationContext) {
                  val intent = Intent(context, context.javaClass)
                  intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                  it.startActivity(intent)
                }
                // FLAG_ACTIVITY_NEW_TASK lets this start work when the context is the application
                // context rather than an activity. With no context nothing launches, yet success
                // is still reported.
                context.startActivity(Intent(context, BridgeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
              }
              result.success("")
            }
            "autoConnect" -> {
              if (context != null) {
                HeadbandSetup.init(context.applicationContext) {
                  val intent = Intent(context, context.javaClass)
                  intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                  it.startActivity(intent)
                }
              }
              // Runs even when no context is available and the setup registration above was
              // skipped.
              HeadbandManager.check()
              result.success("")
            }
            "name" -> {
              result.success(GlobalHeadband.name)
            }
            "id" -> {
              result.success(GlobalHeadband.id)
            }
            "batteryLevel" -> {
              // Any exception while reading the level reaches Flutter as a null success, not as an
              // error.
              val batteryLevel: Double? = try {
                GlobalHeadband.batteryLevel.toDouble()
              } catch (e: Exception) {
                null
              }
              result.success(batteryLevel)
            }
            "state" -> {
              // Sent as the enum ordinal, so the Dart side must list states in the same order.
              result.success(GlobalHeadband.state.ordinal)
            }
            "setLEDColor" -> {
              // The int is packed as 0xRRGGBB: for 0xFF8000, shifting by 16 and masking gives red
              // 255, shifting by 8 gives green 128, and masking alone gives blue 0.
              val intArgs = call.arguments as Int
              val red = intArgs.shr(16).and(0xFF)
              val green = intArgs.shr(8).and(0xFF)
              val blue = intArgs.and(0xFF)
              Timber.d("set led color ${red.toString(16)} ${green.toString(16)} ${blue.toString(16)}")
              GlobalHeadband.setLedColor(red, green, blue)
              result.success("")
            }
            "getFirmwareVersion" -> {
              // Reports "-" when no headband is held or it has no firmware version.
              val version = HeadbandManager.headband?.firmwareVersion ?: "-"
              result.success(version)
            }
            "setType" -> {
              val typeArgs = call.arguments as Int
              // The argument is an index into the declared constants, so 0 selects the first
              // HeadbandType.
              FlutterGlobalHeadband.type = HeadbandType.values()[typeArgs]
              result.success("")
            }
            "setId" -> {
              FlutterGlobalHeadband.id = call.arguments as String
              result.success("")
            }
            "setName" -> {
              FlutterGlobalHeadband.name = call.arguments as String
              result.success("")
            }
            "setState" -> {
              val headbandStatusArgs = call.arguments as Int
              // Same ordinal mapping as setType, in the order HeadbandStatus declares its values.
              FlutterGlobalHeadband.status = HeadbandStatus.values()[headbandStatusArgs]
              result.success("")
            }
            "setBatteryLevel" -> {
              // Dart numbers arrive as Double and are narrowed to Float here.
              FlutterGlobalHeadband.batteryLevel = (call.arguments as Double).toFloat()
              result.success("")
            }
            "setAttention" -> {
              FlutterGlobalHeadband.setAttention(call.arguments as Double)
              result.success("")
            }
            "setMeditation" -> {
              FlutterGlobalHeadband.setMeditation(call.arguments as Double)
              result.success("")
            }
            "deviceId" -> {
              result.success(DeviceUtil.getMacAddress())
            }
            "isEnableLEDLight" -> {
              // Defaults to true when the preference has never been written.
              result.success(PreferenceUtil.get(appContext, "enable_attention_light", true) as Boolean)
            }
            "setEnableLEDLight" -> {
              PreferenceUtil.put(Utils.app, "enable_attention_light", call.arguments as Boolean)
              // Called after the preference is stored.
              HeadbandManager.setForeheadDefaultColor()
              result.success("")
            }
            else -> {
              // Unknown method names report notImplemented, so Dart sees a MissingPluginException.
              result.notImplemented()
            }
          }
        }
     })
      // Sends the id of the current headband, or "" when there is none
      EventChannel(messenger, "focus1_configure").setStreamHandler(object : EventChannel.StreamHandler {
        // Holds the collection started in onListen so onCancel can stop it.
        private var job: Job? = null

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
          // MainScope runs on the main dispatcher, so events reach the sink on the platform
          // thread.
          job = MainScope().launch {
            // consumeEach cancels the channel when the loop ends or the job is cancelled.
            HeadbandManager.onHeadbandChange().consumeEach {
              events?.success(it?.id ?: "")
            }
          }
        }

        override fun onCancel(arguments: Any?) {
          job?.cancel()
        }
      })
      EventChannel(messenger, "focus1_attention").setStreamHandler(object : EventChannel.StreamHandler {
        // Same job pattern as the configure stream, one job per listener.
        private var job: Job? = null

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
          job = MainScope().launch {
            // Attention values are forwarded unchanged.
            GlobalHeadband.onAttention().consumeEach {
              events?.success(it)
            }
          }
        }

        override fun onCancel(arguments: Any?) {
          job?.cancel()
        }
      })
      EventChannel(messenger, "focus1_meditation").setStreamHandler(object : EventChannel.StreamHandler {
        // Same job pattern as the configure stream, one job per listener.
        private var job: Job? = null

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
          job = MainScope().launch {
            // Meditation values are forwarded unchanged.
            GlobalHeadband.onMeditation().consumeEach {
              events?.success(it)
            }
          }
        }

        override fun onCancel(arguments: Any?) {
          job?.cancel()
        }
      })
      // Sends the ordinal of each new headband state
      EventChannel(messenger, "headband_state").setStreamHandler(object : EventChannel.StreamHandler {
        // Same job pattern as the configure stream, one job per listener.
        private var job: Job? = null

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
          job = MainScope().launch {
            GlobalHeadband.onStateChange().consumeEach {
              // Uses the same ordinal encoding as the "state" method call, so one mapping on the
              // Dart side serves both.
              events?.success(it.ordinal)
            }
          }
        }

        override fun onCancel(arguments: Any?) {
          job?.cancel()
        }
      })
    }

  }
}
