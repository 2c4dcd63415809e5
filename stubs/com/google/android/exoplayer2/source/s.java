// Plain stand-in for the ExoPlayer media library's progressive media source (short names as the
// callers use them). Not the library's code.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.x0.h_2;

public class s {
    private final h_2.a_2 factory;
    private final Uri uri;

    s(h_2.a_2 factory, Uri uri) {
        this.factory = factory;
        this.uri = uri;
    }

    public h_2.a_2 getFactory() {
        return factory;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class b_2 {
        private final h_2.a_2 factory;

        public b_2(h_2.a_2 factory) {
            this.factory = factory;
        }

        public s a(Uri uri) {
            return new s(factory, uri);
        }
    }
}
