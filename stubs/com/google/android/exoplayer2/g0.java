// Plain stand-in for the ExoPlayer media library's Player interface, holding only its event
// listener. Not the library's code.
package com.google.android.exoplayer2;

public final class g0 {
    private g0() {
    }

    public interface b_2 {
        /** playbackState 4 means ended. */
        void a(boolean playWhenReady, int playbackState);

        void a(s error);

        void a(boolean isLoading);
    }
}
