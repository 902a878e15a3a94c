/*
 * Stores the application context for package-wide use.
 */
package tech.velvivan.headband

import android.content.Context

lateinit var appContext: Context

object HeadbandTool {
    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
