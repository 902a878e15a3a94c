/*
 * Builds the demo MainActivity under Robolectric. It checks the action-bar title, that Utils.app
 * and appContext are both the application, and that clicking btn_entry starts BridgeActivity.
 */
package tech.velvivan.headbanddemo

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.velvivan.commonlib.util.Utils
import tech.velvivan.focusnow2.bridge.BridgeActivity
import tech.velvivan.headband.appContext

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsToolbarAndEntryOpensMyHeadband() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("app_name", activity.actionBar!!.title)
        assertSame(activity.application, Utils.app)
        assertSame(activity.application, appContext)

        activity.findViewById<View>(R.id.btn_entry).performClick()
        // The shadow records the intent the click started; its component must name BridgeActivity.
        assertEquals(BridgeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
