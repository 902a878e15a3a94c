/*
 * Lets the Flutter side start and stop KeepAliveService over a method channel. A "start" call
 * copies seven notification arguments into the service intent under the same keys and starts the
 * service as a foreground service. A "stop" call stops the same service class. Both reply true
 * once the request is handed to the system, and any other method gets notImplemented.
 */
package platform.handlers

import android.content.Context
import android.content.Intent

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import tech.velvivan.meditation_2c_flutter.plugin.KeepAliveService

class ForegroundServiceHandler(val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                val title = call.argument<String>("notification_title")
                val text = call.argument<String>("notification_message")
                val ticker = call.argument<String>("ticker_text")
                val channelId = call.argument<String>("notification_channel_id")
                val channelName = call.argument<String>("notification_channel_name")
                val channelDescription = call.argument<String>("notification_channel_description")
                // Any of these arguments may be null when the Dart side leaves it out, and the
                // values are passed on without checks.
                val notificationId = call.argument<Int>("notification_id")

                val intent = Intent(context, KeepAliveService::class.java)
                intent.putExtra("notification_title", title)
                intent.putExtra("notification_message", text)
                intent.putExtra("ticker_text", ticker)
                intent.putExtra("notification_channel_id", channelId)
                intent.putExtra("notification_channel_name", channelName)
                intent.putExtra("notification_channel_description", channelDescription)
                intent.putExtra("notification_id", notificationId)
                // The success reply only means the start request was issued. It does not wait for
                // the service to come up.
                context.startForegroundService(intent)
                result.success(true)
            }

            "stop" -> {
                val intent = Intent(context, KeepAliveService::class.java)
                context.stopService(intent)
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
