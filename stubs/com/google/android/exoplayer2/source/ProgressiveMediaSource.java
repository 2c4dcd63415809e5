// Plain stand-in for the ExoPlayer media library's progressive media source .
// Not the library's code.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Only holds the factory and uri; the library's source itself loads and extracts media.
 */
public class ProgressiveMediaSource {
    private final DataSource.Factory factory;
    private final Uri uri;

    ProgressiveMediaSource(DataSource.Factory factory, Uri uri) {
        this.factory = factory;
        this.uri = uri;
    }

    public DataSource.Factory getFactory() {
        return factory;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Factory {
        private final DataSource.Factory factory;

        public Factory(DataSource.Factory factory) {
            this.factory = factory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(factory, uri);
        }
    }
}
