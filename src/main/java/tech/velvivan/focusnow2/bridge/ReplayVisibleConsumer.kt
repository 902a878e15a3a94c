/*
 * For each emitted Int, whose value is ignored, shows the replay button and attaches a
 * ReplayClickListener that hides it again and resumes the video.
 */
package tech.velvivan.focusnow2.bridge

import android.view.View
import android.widget.ImageView
import io.reactivex.functions.Consumer
import tech.velvivan.headbanddemo.R

internal class ReplayVisibleConsumer(val activity: BridgeBuilderBuildActivity) : Consumer<Int> {
    override fun accept(t: Int) {
        activity.findViewById<ImageView>(R.id.iv_replay).visibility = View.VISIBLE
        activity.findViewById<ImageView>(R.id.iv_replay).setOnClickListener(ReplayClickListener(this))
    }
}
