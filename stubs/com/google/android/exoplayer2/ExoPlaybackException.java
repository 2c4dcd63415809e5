// Plain stand-in for the ExoPlayer media library's playback exception. Not the library's code.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
