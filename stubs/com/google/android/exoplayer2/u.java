// Plain stand-in for the ExoPlayer media library's player factory. Not the library's code.
package com.google.android.exoplayer2;

import android.content.Context;

public final class u {
    private u() {
    }

    public static p0 b(Context context) {
        return new p0(context.getMainLooper());
    }
}
