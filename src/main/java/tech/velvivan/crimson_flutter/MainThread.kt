/*
 * Debug logging under one tag, and posting work to the main thread.
 */
package tech.velvivan.crimson_flutter

import android.util.Log
import util.Logger

fun log(msg: String) {
    Log.d("crimson_flutter", msg)
}

fun runOnMainThread(block: () -> Unit) = Logger.runOnMain(block)
