package tech.velvivan.commonlib.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's default preferences file, opened on the application context.
 */
val SP: SharedPreferences
    get() = Utils.app.getSharedPreferences("sp", Context.MODE_PRIVATE)
