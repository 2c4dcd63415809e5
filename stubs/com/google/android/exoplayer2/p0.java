// Plain stand-in for the ExoPlayer media library's SimpleExoPlayer. Not the library's code.
// "Playing" reads the media source's data to its end on a background thread, then reports the
// ended state (4) to the listeners on the main looper, or the read error.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.x0.h_2;
import com.google.android.exoplayer2.x0.j;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class p0 {
    static final int STATE_ENDED = 4;

    private final Handler mainHandler;
    private final List<g0.b_2> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean playWhenReady;
    private com.google.android.exoplayer2.source.s pending;

    p0(Looper mainLooper) {
        this.mainHandler = new Handler(mainLooper);
    }

    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playWhenReady && pending != null) {
            start();
        }
    }

    /** Prepares the media source; playback starts now or on the first a(true). */
    public void a(com.google.android.exoplayer2.source.s mediaSource, boolean resetPosition, boolean resetState) {
        pending = mediaSource;
        if (playWhenReady) {
            start();
        }
    }

    public void a(g0.b_2 listener) {
        listeners.add(listener);
    }

    /** As the library's release(): the player reports nothing more and is not used again. */
    public void release() {
        pending = null;
        listeners.clear();
    }

    private void start() {
        final com.google.android.exoplayer2.source.s mediaSource = pending;
        pending = null;
        new Thread(() -> {
            Runnable event;
            try {
                readToEnd(mediaSource);
                event = () -> {
                    for (g0.b_2 listener : listeners) {
                        listener.a(playWhenReady, STATE_ENDED);
                    }
                };
            } catch (IOException | RuntimeException e) {
                final s error = new s("Source error: " + mediaSource.getUri(), e);
                event = () -> {
                    for (g0.b_2 listener : listeners) {
                        listener.a(error);
                    }
                };
            }
            mainHandler.post(event);
        }, "player-stand-in").start();
    }

    private static void readToEnd(com.google.android.exoplayer2.source.s mediaSource) throws IOException {
        h_2 source = mediaSource.getFactory().a();
        try {
            source.a(new j(mediaSource.getUri()));
            byte[] buffer = new byte[8192];
            while (source.a(buffer, 0, buffer.length) != -1) {
                // the data is only consumed
            }
        } finally {
            source.close();
        }
    }
}
