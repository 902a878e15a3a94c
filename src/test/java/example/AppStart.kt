/*
 * A single Robolectric test with native graphics that opens two screens in turn. show draws a
 * window into a bitmap and walks its views, and the second screen is built from the intent the
 * first one recorded.
 */
package example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import device.Focus1WifiModule
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tech.velvivan.headbanddemo.MainActivity
import tech.velvivan.headbanddemo.R

/**
 * The app's start: launches MainActivity, writes its window to target/app-main.png and prints the
 * texts on screen; then presses the entry button and does the same for the screen it opens
 * (target/app-bridge.png), while a headband's Wi-Fi module (the stand-in) answers its search.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() = Focus1WifiModule("Focus_Zen_", "AB12", "11:22:33:44:55:66", emptyList()).use {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(main, "app-main")
        main.findViewById<View>(R.id.btn_entry).performClick()
        val next = shadowOf(main).nextStartedActivity
        // The recorded intent is replayed through Robolectric, with its class loaded by name, so
        // the second activity receives the same extras.
        val bridge = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        // The result of waitUntil is ignored: after ten seconds with no headband row, the screen
        // is captured anyway.
        DartSide.waitUntil(10_000) { bridge.findViewById<ViewGroup>(R.id.rl_headbands).childCount > 0 }
        show(bridge, "app-bridge")
    }

    private fun show(activity: android.app.Activity, name: String) {
        val root = activity.window.decorView
        // The decor view already has a size from setup; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        // Quality 100 has no effect for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} -> $file")
        texts(root).forEach { println("  $it") }
    }

    /**
     * Hidden views are skipped along with their whole subtree, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
