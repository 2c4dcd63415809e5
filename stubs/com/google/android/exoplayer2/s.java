// Plain stand-in for the ExoPlayer media library's playback exception. Not the library's code.
package com.google.android.exoplayer2;

public class s extends Exception {
    public s(String message, Throwable cause) {
        super(message, cause);
    }
}
