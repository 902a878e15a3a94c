/*
 * Checks the app-level method channels that MainActivity serves: toast, HarmonyOS detection, log
 * saving, package launching, the foreground service, notification settings and the policy grant.
 * JUnit creates a new instance for each test, so every test gets a freshly built activity and
 * DartSide from the fields.
 */
package tech.velvivan.meditation_2c_flutter

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import config.ConfigInitializer
import example.DartSide
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import tech.velvivan.meditation_2c_flutter.plugin.KeepAliveService

@RunWith(RobolectricTestRunner::class)
class AppHandlersTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine.dartExecutor)

    @Test
    fun toastLogAndHarmonyOs() {
        assertEquals(true, dart.call("tech.velvivan/toast", "showToast", mapOf("text" to "hello")))
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        assertEquals(false, dart.call("tech.velvivan/harmony_os", "isHarmonyOS"))
        // A method the toast channel does not handle answers NOT_IMPLEMENTED.
        assertEquals(MethodChannel.NOT_IMPLEMENTED, dart.call("tech.velvivan/toast", "other"))

        val log = File.createTempFile("app", ".log")
        android.util.Log.i("AppHandlersTest", "a line for the log file")
        // The log line written just above should appear in the given file; the wait allows up to 5
        // s because the write finishes after the call answers.
        assertEquals(true, dart.call("tech.velvivan/log_save", "saveLogToFile", mapOf("file" to log.path)))
        assertTrue(DartSide.waitUntil(5000) { log.readText().contains("a line for the log file") })
    }

    @Test
    fun launchIntentForPackage() {
        // Registers the package, so a launch intent can be resolved for it.
        DartSide.install(activity, "com.example.player")
        val channel = "tech.velvivan/intent_util"
        assertEquals(true, dart.call(channel, "launchIntentForPackage", mapOf("package" to "com.example.player")))
        assertEquals("com.example.player", shadowOf(activity).nextStartedActivity.`package`)
        // A package that is not installed answers false, and a call with no package argument
        // answers an Error.
        assertEquals(false, dart.call(channel, "launchIntentForPackage", mapOf("package" to "com.example.absent")))
        assertTrue(dart.call(channel, "launchIntentForPackage", emptyMap<String, Any>()) is MethodChannel.Error)
    }

    @Test
    fun foregroundServiceShowsTheNotificationItIsGiven() {
        val args = mapOf(
            "notification_title" to "Meditation", "notification_message" to "Running",
            "ticker_text" to "tick", "notification_channel_id" to "session",
            "notification_channel_name" to "Session", "notification_channel_description" to "Keep alive",
            "notification_id" to 7
        )
        assertEquals(true, dart.call("tech.velvivan/foreground_service", "start", args))
        // start only sends the service intent, so the test builds the service from it and runs
        // onStartCommand to see the notification.
        val intent = shadowOf(activity.application).nextStartedService
        val service = Robolectric.buildService(KeepAliveService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // The id, title, text and channel all come from the arguments given to start.
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Meditation", shadowOf(notification).contentTitle)
        assertEquals("Running", shadowOf(notification).contentText)
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertEquals("Session", manager.getNotificationChannel("session").name)

        assertEquals(true, dart.call("tech.velvivan/foreground_service", "stop"))
        // stop is expected to stop the same KeepAliveService.
        assertEquals(KeepAliveService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    }

    @Test
    fun notificationSettingsAndPolicyGrant() {
        val channel = "tech.velvivan/notification_settings"
        assertEquals(true, dart.call(channel, "gotoNotificationSetting"))
        // With the default manufacturer, the app notification settings screen opens.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // For Xiaomi the handler instead opens the app details screen for this package, in a new
        // task.
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals(true, dart.call(channel, "gotoNotificationSetting"))
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${activity.packageName}", details.dataString)
        assertTrue(details.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertEquals(true, dart.call(channel, "submitPolicyGrantResult"))
        // The policy grant answers true and sets ConfigInitializer.isPolicyGranted.
        assertTrue(ConfigInitializer.isPolicyGranted)
    }
}
