/*
 * Checks that the build failure screen lists three causes and keeps at most one of them open. The
 * back button records the screen in WizardPhone.backToRoot, and Retry starts the electrode guide
 * and finishes the screen.
 */
package tech.velvivan.focusnow2.bridge

import android.view.View
import android.widget.ExpandableListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.velvivan.focusnow2.WizardPhone
import tech.velvivan.focusnow2.pretask.InstallElectrodeActivity
import tech.velvivan.headbanddemo.R

@RunWith(RobolectricTestRunner::class)
class FailureFaqTest {

    @Test
    fun causesOpenOneAtATimeRetryRestartsAndCloseGoesBackToRoot() {
        WizardPhone.start()
        val screen = Robolectric.buildActivity(BridgeBuildErrorActivity::class.java).setup().get()
        val causes = screen.findViewById<ExpandableListView>(R.id.expand_lv)
        assertEquals(3, causes.expandableListAdapter.groupCount)

        // tapping a cause opens its hint; tapping another closes the first
        causes.performItemClick(causes.getChildAt(0), 0, 0)
        assertTrue(causes.isGroupExpanded(0))
        // With group 0 expanded, flat position 2 is group 1's header (group 0's header, its hint,
        // then group 1), so this click opens group 1.
        causes.performItemClick(causes.getChildAt(2), 2, 2)
        assertTrue(causes.isGroupExpanded(1))
        assertFalse(causes.isGroupExpanded(0))

        screen.findViewById<View>(R.id.btn_navbar_back).performClick()
        // Back hands this screen to the wizard's return-to-root list rather than only finishing
        // itself.
        assertEquals(listOf(screen), WizardPhone.backToRoot)

        screen.findViewById<View>(R.id.retry).performClick()
        assertEquals(InstallElectrodeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
