/*
 * Checks that NotificationActivity, built alone by Robolectric, starts the app's MainActivity and
 * then finishes itself.
 */
package com.velsarel.flutter_nordic_dfu

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.velvivan.headbanddemo.MainActivity

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {
    @Test
    fun asTaskRootStartsTheAppsLaunchActivityAndFinishes() {
        val activity = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()

        // nextStartedActivity takes the first intent the activity started, and only its component
        // is compared.
        assertEquals(ComponentName(activity, MainActivity::class.java), shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }
}
