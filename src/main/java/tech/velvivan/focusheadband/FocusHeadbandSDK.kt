/*
 * Finds nearby headbands and returns them behind the shared IFocusHeadband interface.
 * searchFusiAsync starts a vendor search only when none is pending, and pairs it with a timer that
 * fails the same deferred after three seconds. Whichever comes first (reply, error or timeout)
 * settles the deferred, and calls made while the search is pending get that same deferred back.
 * searchHeadbands awaits it and wraps each result in FusiFocusHeadband.
 */
package tech.velvivan.focusheadband

import android.content.Context
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.velvivan.focusheadband.fusi.FusiFocusHeadband
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.FusiSDK
import tech.velvivan.fusi.sdk.OnErrorListener
import tech.velvivan.fusi.sdk.OnFoundFusiHeadbandListener

object FocusHeadbandSDK {
    /**
     * When false, searchHeadbands skips the vendor search and gets no headbands from it.
     */
    var searchFusi = true
    var searchCrimson = true

    /**
     * Always assigned before its first read, because the first call finds searchingFusi false.
     */
    private lateinit var fusiDeferred: CompletableDeferred<List<FusiHeadband>>

    /**
     * Blocks a second vendor search while one is pending, and is cleared on reply, on error or
     * when the timer job ends.
     */
    private var searchingFusi = false
    private var searchingCrimson = false

    // Fails the deferred with a TimeoutException once the timeout elapses, unless the job is cancelled first
    private fun <T> timeoutComplete(deferred: CompletableDeferred<T>, timeout: Long = 3000): Job {
        // The timer runs in GlobalScope, so it is not tied to the caller. Completing an already
        // settled deferred has no effect, so a late timeout is harmless.
        return GlobalScope.launch {
            delay(timeout)
            deferred.completeExceptionally(TimeoutException())
        }
    }

    fun searchFusiAsync(): Deferred<List<FusiHeadband>> {
        if (!searchingFusi) {
            fusiDeferred = CompletableDeferred()
            // The listeners complete this search's deferred, even when a reply comes after a newer
            // search started.
            val deferred = fusiDeferred
            searchingFusi = true
            timeoutComplete(deferred).apply {
                // invokeOnCompletion also fires when the timer is cancelled, so the flag resets on
                // every outcome.
                invokeOnCompletion { searchingFusi = false }
            }.also { timeoutJob ->
                FusiSDK.searchHeadbands(
                    OnFoundFusiHeadbandListener { headbands ->
                        searchingFusi = false
                        // Stops the timer so it cannot fail a deferred that has already settled.
                        timeoutJob.cancel()
                        deferred.complete(headbands)
                    },
                    OnErrorListener {
                        searchingFusi = false
                        timeoutJob.cancel()
                        deferred.completeExceptionally(it)
                    }
                )
            }
        }
        return fusiDeferred
    }

    suspend fun searchHeadbands(context: Context): List<IFocusHeadband> {
        val headbands = mutableListOf<IFocusHeadband>()

        // An already completed empty deferred lets the await below run the same way when searching
        // is off.
        val fusiDeferred = if (searchFusi) searchFusiAsync() else CompletableDeferred(listOf())
        // Timeouts and search errors are swallowed, so the caller gets an empty list; a cancelled
        // caller stops.
        try {
            headbands.addAll(fusiDeferred.await().map { FusiFocusHeadband(it) })
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
        }
        return headbands
    }
}
