// Plain stand-in for the ExoPlayer media library's DataSource interface .
// Not the library's code.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    /** Opens the source for the given spec; returns the length, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to len bytes into buf at off; -1 at the end of the data. */
    int read(byte[] buf, int off, int len) throws IOException;

    Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
