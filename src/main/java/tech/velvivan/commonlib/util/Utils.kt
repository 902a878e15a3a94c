package tech.velvivan.commonlib.util

import android.content.Context

object Utils {
    /**
     * The application context, set once by init.
     */
    lateinit var app: Context

    fun init(context: Context) {
        app = context.applicationContext
    }
}
