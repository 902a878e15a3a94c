/*
 * Checks mock mode. With MOCK_ATTENTION on and mockMode 1, GlobalHeadband should replay 15, 20 and
 * 25 as attention, report Contacted and count as configured. The mockMode setter wraps
 * out-of-range values. tearDown turns MOCK_ATTENTION off so later tests see no mock data.
 */
package tech.velvivan.headband

import example.DartSide
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.velvivan.HeadbandSetup
import tech.velvivan.focusheadband.IFocusHeadband

@ExperimentalCoroutinesApi
@RunWith(RobolectricTestRunner::class)
class MockHeadbandTest {
    @Before
    fun setUp() = HeadbandSetup.init(RuntimeEnvironment.getApplication()) {}

    @After
    fun tearDown() {
        MOCK_ATTENTION = false
        DartSide.waitUntil(0) { true }
    }

    @Test
    fun globalHeadbandReplaysTheSeriesOfTheMockMode() {
        mockMode = 1
        MOCK_ATTENTION = true
        val attention = GlobalHeadband.onAttention().openSubscription()
        val received = mutableListOf<Double>()
        // Each poll takes at most one value, so this loops until three have arrived or 5 s have
        // passed.
        DartSide.waitUntil(5000) { attention.tryReceive().getOrNull()?.let { received.add(it) }; received.size >= 3 }
        assertEquals(listOf(15.0, 20.0, 25.0), received)
        assertEquals(IFocusHeadband.State.Contacted, GlobalHeadband.state)
        assertEquals(true, hasHeadbandConfigured())
    }

    @Test
    fun mockModeWrapsPastTheEndAndKeepsItOnNegatives() {
        mockMode = 4
        // Assigning 4 reads back as 1, so values past the end wrap to the start.
        assertEquals(1, mockMode)
        mockMode = -1
        // Assigning -1 leaves mockMode at 1, the value it held before.
        assertEquals(1, mockMode)
    }
}
