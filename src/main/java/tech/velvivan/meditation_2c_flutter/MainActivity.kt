package tech.velvivan.meditation_2c_flutter

import com.example.focus1_plugin.Focus1Plugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import platform.handlers.ForegroundServiceHandler
import platform.handlers.HarmonyOsHandler
import platform.handlers.LogSaveHandler
import platform.handlers.NotificationSettingsHandler
import platform.handlers.ToastHandler
import tech.velvivan.flutter_wifi.FlutterWifiPlugin
import tech.velvivan.libfusi.FusiDevicePlugin
import tech.velvivan.meditation_2c_flutter.plugin.IntentUtil

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(FlutterWifiPlugin())
        // flutterEngine.plugins.add(OssUploaderPlugin())
        flutterEngine.plugins.add(Focus1Plugin())
        flutterEngine.plugins.add(FusiDevicePlugin())
        flutterEngine.plugins.add(com.velvivan.focus1.Focus1Plugin())

        val messenger = flutterEngine.dartExecutor
        MethodChannel(messenger, "tech.velvivan/toast").setMethodCallHandler(ToastHandler(this))
        MethodChannel(messenger, "tech.velvivan/log_save").setMethodCallHandler(LogSaveHandler())
        MethodChannel(messenger, "tech.velvivan/harmony_os").setMethodCallHandler(HarmonyOsHandler(this))
        MethodChannel(messenger, "tech.velvivan/foreground_service").setMethodCallHandler(ForegroundServiceHandler(this))
        MethodChannel(messenger, "tech.velvivan/notification_settings").setMethodCallHandler(NotificationSettingsHandler(this))
        MethodChannel(messenger, "tech.velvivan/intent_util").setMethodCallHandler(IntentUtil(this))
    }
}
