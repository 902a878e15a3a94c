// Stand-in for androidx.core's SharedPreferences.edit (core-ktx, served only as an AAR). See README.
package androidx.core.content

import android.content.SharedPreferences

inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
