/*
 * Flutter plugin glue. Engine attach builds a WifiPluginHandler on the application context and
 * serves it on a method channel. Activity attach gives the handler the activity and registers it
 * for permission results, and the detach calls undo these steps. The handler exists only between
 * engine attach and detach, so activity callbacks without one do nothing.
 */
package tech.velvivan.flutter_wifi

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/**
 * Serves WifiPluginHandler on the `tech.velvivan/flutter_wifi` channel and hands it the activity
 * and its permission results.
 */
class FlutterWifiPlugin : FlutterPlugin, ActivityAware {
  private var channel: MethodChannel? = null
  private var handler: WifiPluginHandler? = null
  private var activityBinding: ActivityPluginBinding? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.d("FlutterWifiPlugin", "onAttachedToEngine")
    handler = WifiPluginHandler(binding.applicationContext)
    channel = MethodChannel(binding.binaryMessenger, "tech.velvivan/flutter_wifi").apply {
      setMethodCallHandler(handler)
    }
  }

  /**
   * The channel drops the handler first, so no new call reaches it while it detaches.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
    channel = null
    handler?.onDetachFromEngine()
    handler = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
    handler?.activity = binding.activity
    handler?.let { binding.addRequestPermissionsResultListener(it) }
  }

  override fun onDetachedFromActivity() {
    // Removal goes through the stored binding, because this callback receives none.
    handler?.let { activityBinding?.removeRequestPermissionsResultListener(it) }
    handler?.activity = null
    activityBinding = null
  }

  /**
   * A configuration change is handled as a full detach followed by a fresh attach.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
    onAttachedToActivity(binding)

  override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
}
