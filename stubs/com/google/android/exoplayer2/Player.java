// Plain stand-in for the ExoPlayer media library's Player interface, holding only its ended state
// and event listener. Not the library's code.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_ENDED = 4;

    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onLoadingChanged(boolean isLoading);
    }
}
