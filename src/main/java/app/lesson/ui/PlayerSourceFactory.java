package app.lesson.ui;

import com.google.android.exoplayer2.x0.t;

/**
 * Always hands back the same t instance, never a new one.
 */
public final class PlayerSourceFactory implements com.google.android.exoplayer2.x0.h_2.a_2 {
    private final t source;

    public PlayerSourceFactory(t source) {
        this.source = source;
    }

    @Override
    public final com.google.android.exoplayer2.x0.h_2 a() {
        return this.source;
    }
}
