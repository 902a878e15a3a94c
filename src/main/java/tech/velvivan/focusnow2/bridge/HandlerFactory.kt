/*
 * Creates a new Handler, bound to the looper of the calling thread.
 */
package tech.velvivan.focusnow2.bridge

import android.os.Handler

internal object HandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        return Handler()
    }
}
