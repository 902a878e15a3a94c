/*
 * Plays one tutorial video from a fixed URL, with a back button and a replay icon. initView gives
 * the player its data source, subscribes to its completion stream and then sets playWhenReady, so
 * playback begins as soon as the view is built. onStop and onResume switch playWhenReady off and
 * on around visibility changes. onDestroy releases the player and then clears the completion
 * subscription.
 */
package tech.velvivan.focusnow2.bridge

import android.os.Bundle
import android.view.View
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.focus_reset_headband_guide_layout.*
import tech.velvivan.commonlib.addTo
import tech.velvivan.commonlib.schedule
import tech.velvivan.focusnow2.BaseActivity
import tech.velvivan.focusnow2.video.proxyUri
import tech.velvivan.headbanddemo.R

class FocusResetHeadbandActivity : BaseActivity() {

    companion object {
        /**
         * The companion-level lazy value is built on first access and then shared by every
         * instance of this activity.
         */
        val url: String by lazy {
            "http://resources.example/ToC/courses/tutorial/reset.mp4"
        }
    }

    /**
     * Holds the completion subscription so that onDestroy can drop it.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_reset_headband_guide_layout)
        initView()
    }

    private fun initView() {
        fl_back.setOnClickListener {
            finish()
        }

        video_view.player.apply {
            setDataSource(url.proxyUri())
            // Each completion shows the replay icon and sets its listener again; a tap hides the
            // icon and turns playWhenReady back on.
            onComplete().schedule()
                    .subscribe {
                        iv_replay.visibility = View.VISIBLE
                        iv_replay.setOnClickListener {
                            iv_replay.visibility = View.INVISIBLE
                            video_view.player.playWhenReady = true
                        }
                    }
                    .addTo(compositeDisposable)

            playWhenReady = true
        }
    }

    override fun onStop() {
        super.onStop()
        // Pauses playback when the screen is no longer visible. onResume turns it back on, which
        // also repeats the start already made in initView.
        video_view.player.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        video_view.player.playWhenReady = true
    }

    override fun onDestroy() {
        video_view.player.release()
        compositeDisposable.clear()
        super.onDestroy()
    }
}
