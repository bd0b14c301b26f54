// Stand-in for ExoPlayer 2 (not served here): a player that "plays" a local file without decoding it.
// A stand-in knows no codec, so the duration in ms is taken to be the file's length in bytes.
// The position advances with SystemClock.uptimeMillis() (Robolectric's looper clock) only while READY
// and playWhenReady; a main-looper callback fires when it reaches the duration (then ENDED).
// All listener calls happen on the main looper.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final PlaybackParameters playbackParameters = new PlaybackParameters(1f);

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private float volume = 1f;
    private long durationMs = C.TIME_UNSET;
    // Position at anchorUptimeMs; while running it grows by the uptime elapsed since then.
    private long positionMs;
    private long anchorUptimeMs;

    private final Runnable endAction = new Runnable() {
        @Override
        public void run() {
            if (released || !isRunning()) {
                return;
            }
            positionMs = durationMs;
            anchorUptimeMs = SystemClock.uptimeMillis();
            state = STATE_ENDED;
            notifyStateChanged();
        }
    };

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        positionMs = 0;
        anchorUptimeMs = SystemClock.uptimeMillis();
        durationMs = C.TIME_UNSET;

        Uri uri = mediaSource.getUri();
        String path = uri == null ? null : uri.getPath();
        final File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            state = STATE_IDLE;
            final ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE,
                    new FileNotFoundException(String.valueOf(uri)));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                }
            });
            return;
        }

        state = STATE_BUFFERING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                durationMs = file.length();
                Timeline timeline = new Timeline();
                for (Player.EventListener listener : listeners) {
                    listener.onTimelineChanged(timeline, null, 0);
                }
                anchorUptimeMs = SystemClock.uptimeMillis();
                state = STATE_READY;
                scheduleEnd();
                notifyStateChanged();
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        anchorUptimeMs = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        notifyStateChanged();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (!isRunning()) {
            return positionMs;
        }
        long elapsed = SystemClock.uptimeMillis() - anchorUptimeMs;
        return Math.min(durationMs, positionMs + (long) (elapsed * playbackParameters.speed));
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

    public void release() {
        if (released) {
            return;
        }
        positionMs = getCurrentPosition();
        anchorUptimeMs = SystemClock.uptimeMillis();
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private boolean isRunning() {
        return !released && state == STATE_READY && playWhenReady;
    }

    // (Re)schedules the end callback for the uptime at which the position reaches the duration.
    private void scheduleEnd() {
        handler.removeCallbacks(endAction);
        if (isRunning()) {
            long remaining = Math.max(0, durationMs - positionMs);
            handler.postAtTime(endAction, anchorUptimeMs + (long) (remaining / playbackParameters.speed));
        }
    }

    // Listeners hear at once when this runs on the main looper (so the order of states holds),
    // otherwise the call is posted there.
    private void notifyStateChanged() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            handler.post(notify);
        }
    }
}
