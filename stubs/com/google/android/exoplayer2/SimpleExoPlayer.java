// Plain stand-in for the ExoPlayer media library's SimpleExoPlayer. Not the library's code.
// "Playing" reads the media source's data to its end on a background thread, then reports the
// ended state (4) to the listeners on the main looper, or the read error.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private final Handler mainHandler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean playWhenReady;
    private ProgressiveMediaSource pending;

    SimpleExoPlayer(Looper mainLooper) {
        this.mainHandler = new Handler(mainLooper);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playWhenReady && pending != null) {
            start();
        }
    }

    /** Prepares the media source; playback starts now or on the first setPlayWhenReady(true). */
    public void prepare(ProgressiveMediaSource mediaSource, boolean resetPosition, boolean resetState) {
        pending = mediaSource;
        if (playWhenReady) {
            start();
        }
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** As the library's release(): the player reports nothing more and is not used again. */
    public void release() {
        pending = null;
        listeners.clear();
    }

    private void start() {
        final ProgressiveMediaSource mediaSource = pending;
        pending = null;
        new Thread(() -> {
            Runnable event;
            try {
                readToEnd(mediaSource);
                event = () -> {
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerStateChanged(playWhenReady, Player.STATE_ENDED);
                    }
                };
            } catch (IOException | RuntimeException e) {
                final ExoPlaybackException error = new ExoPlaybackException("Source error: " + mediaSource.getUri(), e);
                event = () -> {
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                };
            }
            mainHandler.post(event);
        }, "player-stand-in").start();
    }

    private static void readToEnd(ProgressiveMediaSource mediaSource) throws IOException {
        DataSource source = mediaSource.getFactory().createDataSource();
        try {
            source.open(new DataSpec(mediaSource.getUri()));
            byte[] buffer = new byte[8192];
            while (source.read(buffer, 0, buffer.length) != -1) {
                // the data is only consumed
            }
        } finally {
            source.close();
        }
    }
}
