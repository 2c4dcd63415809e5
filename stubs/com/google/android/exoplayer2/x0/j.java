// Plain stand-in for the ExoPlayer media library's DataSpec. Not the library's code.
package com.google.android.exoplayer2.x0;

import android.net.Uri;

public class j {
    public final Uri uri;

    public j(Uri uri) {
        this.uri = uri;
    }
}
