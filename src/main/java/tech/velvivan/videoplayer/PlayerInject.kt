/*
 * Keeps the application context for setDataSource; init must run first.
 */
package tech.velvivan.videoplayer

import android.content.Context

object PlayerInject {
    internal lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
