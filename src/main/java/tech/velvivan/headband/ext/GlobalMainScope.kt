/*
 * Singleton scope delegating to MainScope, so its coroutines run on the main dispatcher.
 */
package tech.velvivan.headband.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object GlobalMainScope : CoroutineScope by MainScope()
