package com.velsarel.flutter_nordic_dfu

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.velvivan.meditation_2c_flutter.MainActivity

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {
    @Test
    fun asTaskRootStartsTheAppsLaunchActivityAndFinishes() {
        // The manifest names no launcher activity yet: make the Flutter host the app's launcher.
        val app = RuntimeEnvironment.getApplication()
        val host = ComponentName(app, MainActivity::class.java)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val activity = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()

        assertEquals(host, shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }
}
