/*
 * Helpers that await several suspend functions together and forward a broadcast channel's values
 * to a callback within a scope.
 */
package tech.velvivan.headband.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

/** Runs all the given suspend functions concurrently and waits for every one of them. */
suspend fun zip(vararg f: suspend () -> Any?) {
    coroutineScope {
        f.map {
            async { it() }
        }.forEach {
            it.await()
        }
    }
}

fun <T> BroadcastChannel<T>.consumeEachAsync(
    scope: CoroutineScope,
    fetchValue: (() -> T)? = null,
    action: (T) -> Unit
) {
    scope.launch {
        // Runs before the subscription opens, so a fetched value reaches action ahead of any
        // broadcast value.
        fetchValue?.let { action(it()) }

        // An exception from subscribing or from action is logged and ends this collector.
        try {
            openSubscription().consume {
                for (x in this) action(x)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
