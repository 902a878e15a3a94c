/*
 * One shared Handler for posting work onto the main looper.
 */
package tech.velvivan.focusnow2.bridge

import android.os.Handler
import android.os.Looper

val mainThreadHandler = Handler(Looper.getMainLooper())
