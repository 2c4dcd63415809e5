// Plain stand-in for the ExoPlayer media library's DataSource interface (short names as the
// callers use them). Not the library's code.
package com.google.android.exoplayer2.x0;

import android.net.Uri;

import java.io.IOException;

public interface h_2 {

    /** Opens the source for the given spec; returns the length, or -1 when unknown. */
    long a(j spec) throws IOException;

    /** Reads up to len bytes into buf at off; -1 at the end of the data. */
    int a(byte[] buf, int off, int len) throws IOException;

    Uri b();

    void close() throws IOException;

    interface a_2 {
        h_2 a();
    }
}
