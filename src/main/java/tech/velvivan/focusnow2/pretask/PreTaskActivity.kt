/*
 * Shows a guide screen that plays a video with a live progress bar and a tip line, then runs a
 * queued action when Next is pressed, and preloads remote resources behind a loading dialog. The
 * top-level task pair carries the tip text and the action; onCreate reads the text once, and the
 * Next click runs the action with the activity as receiver, clears task and finishes.
 * bindVideoProgress polls the player and ties its subscriptions to the owner's lifecycle. The
 * Context loadResource shows a dialog, skips the download when the proxy has the url cached, and
 * runs its action only on success.
 */
package tech.velvivan.focusnow2.pretask

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.lzy.okgo.OkGo
import com.lzy.okrx2.adapter.SingleResponse
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import tech.velvivan.commonlib.addTo
import tech.velvivan.commonlib.schedule
import tech.velvivan.commonlib.toast
import tech.velvivan.focusnow2.BaseActivity
import tech.velvivan.focusnow2.dialog.LoadingDialog
import tech.velvivan.focusnow2.dialog.safeDismiss
import tech.velvivan.focusnow2.video.proxy
import tech.velvivan.focusnow2.video.proxyServer
import tech.velvivan.headbanddemo.R
import tech.velvivan.videoplayer.IPlayer
import tech.velvivan.videoplayer.VideoView2

/**
 * Shared between screens and must be set before a PreTaskActivity starts; null gives a hidden tip
 * and a Next button that only finishes.
 */
var task: Pair<String, (Context.() -> Unit)>? = null

/**
 * A guide step: plays getVideoUri() with a progress bar, shows the pending task's tip, and Next
 * runs the pending task.
 */
open class PreTaskActivity : BaseActivity() {

    /**
     * Subclasses override this to choose the guide video; the base returns Uri.EMPTY.
     */
    open fun getVideoUri(): Uri = Uri.EMPTY

    private val videoView by lazy { findViewById<VideoView2>(R.id.video_view) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_task)
        setText(task?.first ?: "")
        findViewById<AppCompatButton>(R.id.btn_next).setOnClickListener {
            task?.second?.invoke(this)
            // Cleared after running so that a later guide screen does not run the same action
            // again.
            task = null
            finish()
        }
        bindVideoProgress(findViewById(R.id.pb), videoView.player)
        videoView.player.setDataSource(getVideoUri())
        videoView.player.playWhenReady = true
    }

    override fun onDestroy() {
        // The activity owns the player, so it releases it here; the progress subscriptions are
        // cleared separately by the ON_DESTROY observer added in bindVideoProgress.
        videoView.player.release()
        super.onDestroy()
    }
}

/**
 * Keeps pb in 0..100. Ticks every 40 ms are observed on the main thread and update the bar only
 * while playing, and completion forces 100. Both subscriptions share one CompositeDisposable that
 * is cleared on ON_DESTROY; an owner that is already destroyed gets no subscriptions.
 */
fun LifecycleOwner.bindVideoProgress(pb: ProgressBar, player: IPlayer) {
    pb.max = 100
    fun setProgress() {
        if (player.isPlaying()) {
            // Multiplying before dividing keeps integer precision: a position of 3000 ms in a
            // 12000 ms video gives 3000*100/12000 = 25, while dividing first would give 0.
            pb.progress = (player.getCurrentPosition() * 100 / player.duration).toInt()
        }
    }
    if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
        val compositeDisposable = CompositeDisposable()
        Observable.interval(40, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                setProgress()
            }.addTo(compositeDisposable)
        player.onComplete().subscribe {
            pb.progress = 100
        }.addTo(compositeDisposable)
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroyed() {
                compositeDisposable.clear()
            }
        })
    }
}

/**
 * Empty text hides the tip. Non-empty text shows it, and an equal string is not assigned again.
 */
fun PreTaskActivity.setText(str: String) {
    val tvTip = findViewById<AlwaysMarqueeTextView>(R.id.tv_tip)
    if (str.isNotEmpty()) {
        tvTip.visibility = View.VISIBLE
        if (tvTip.text != str) {
            tvTip.text = str
        }
    } else {
        tvTip.visibility = View.GONE
        tvTip.text = str
    }
}

fun PreTaskActivity.setText(@StringRes id: Int) {
    setText(getString(id))
}

/**
 * On success the dialog is dismissed and action runs, followed by finish() when shouldFinish is
 * true and the receiver is an Activity. On failure the dialog is dismissed, a toast is shown and
 * action is not run. The call below resolves to the private one-argument overload, because this
 * overload requires an action.
 */
fun Context.loadResource(
    url: String,
    shouldFinish: Boolean = true,
    action: () -> Unit
) {
    fun go() {
        action()
        if (shouldFinish && (this is Activity)) {
            finish()
        }
    }
    val dialog = LoadingDialog(this)
    dialog.show()
    loadResource(url)
        .schedule()
        .subscribe({
            dialog.safeDismiss()
            go()
        }, {
            dialog.dismiss()
            toast(getString(R.string.fetch_resource_failed))
        })
}

private fun loadResource(url: String): Completable {
    // A cached url completes at once with no request. Otherwise the GET goes to the proxied url
    // and its response is mapped to plain completion, so callers see only success or failure.
    return if (proxyServer.isCached(url)) {
        Completable.complete()
    } else {
        OkGo.get<Any>(url.proxy())
            .converter(EmptyConvert())
            .adapt(SingleResponse())
            .flatMapCompletable {
                Completable.complete()
            }
    }
}
