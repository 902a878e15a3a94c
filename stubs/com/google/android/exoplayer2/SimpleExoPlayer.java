// Stand-in for ExoPlayer 2 (not served; a renderer): a plain player that keeps time and states but decodes nothing. See README.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import com.google.android.exoplayer2.source.MediaSource;
import java.util.ArrayList;
import java.util.List;

/**
 * Preparing buffers, then is ready on the next main-loop turn; the position runs with the clock
 * while ready and playing. Without a decoder the duration and video format stay unknown.
 */
public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long position;
    private long runningSince = -1;
    private int repeatMode = REPEAT_MODE_OFF;
    private int videoScalingMode = 1;
    private float volume = 1f;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Ready comes one main-loop turn after buffering, for any source and without loading anything,
     * whereas the library turns ready only once media has loaded.
     */
    public void prepare(MediaSource source) {
        position = 0;
        setState(STATE_BUFFERING);
        handler.post(() -> setState(STATE_READY));
    }

    private void setState(int state) {
        position = getCurrentPosition();
        playbackState = state;
        runningSince = playWhenReady && state == STATE_READY ? SystemClock.elapsedRealtime() : -1;
        for (EventListener listener : new ArrayList<>(listeners)) listener.onPlayerStateChanged(playWhenReady, state);
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        setState(playbackState);
    }

    public long getDuration() {
        return C.TIME_UNSET;
    }

    public long getCurrentPosition() {
        long running = runningSince < 0 ? 0 : (long) ((SystemClock.elapsedRealtime() - runningSince) * playbackParameters.speed);
        return position + running;
    }

    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    /**
     * A seek here only moves the clock, with no buffering state and no listener call, unlike the
     * library.
     */
    public void seekTo(long positionMs) {
        position = positionMs;
        if (runningSince >= 0) runningSince = SystemClock.elapsedRealtime();
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * The mode is only stored, so playback never ends or loops, because the position keeps growing
     * and there is no duration.
     */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Format getVideoFormat() {
        return null;
    }

    public void setVideoSurface(Surface surface) {
    }

    public int getVideoScalingMode() {
        return videoScalingMode;
    }

    public void setVideoScalingMode(int mode) {
        videoScalingMode = mode;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        position = getCurrentPosition();
        if (runningSince >= 0) runningSince = SystemClock.elapsedRealtime();
        playbackParameters = parameters;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
        runningSince = -1;
    }
}
