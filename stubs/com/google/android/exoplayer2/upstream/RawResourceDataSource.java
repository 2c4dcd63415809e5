// Plain stand-in for the ExoPlayer media library's RawResourceDataSource. Not the library's code.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class RawResourceDataSource implements DataSource {

    public static class RawResourceDataSourceException extends IOException {
        public RawResourceDataSourceException(String message) {
            super(message);
        }
    }

    private final Context context;
    private Uri uri;
    private InputStream in;

    public RawResourceDataSource(Context context) {
        this.context = context;
    }

    public static Uri buildRawResourceUri(int rawResId) {
        return Uri.parse("rawresource:///" + rawResId);
    }

    /** Opens the raw resource named by the spec's uri; the length is not known (-1). */
    @Override
    public long open(DataSpec dataSpec) throws RawResourceDataSourceException {
        closeQuietly();
        uri = dataSpec.uri;
        int id;
        try {
            id = Integer.parseInt(uri.getLastPathSegment());
        } catch (NumberFormatException | NullPointerException e) {
            throw new RawResourceDataSourceException("Resource identifier must be an integer: " + uri);
        }
        try {
            in = context.getResources().openRawResource(id);
        } catch (Resources.NotFoundException e) {
            throw new RawResourceDataSourceException("Raw resource not found: " + uri);
        }
        // Always reads from the start and returns -1. The library's open skips to the spec's
        // position and returns the bytes remaining when the resource's length is known.
        return -1;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        return in.read(buf, off, len);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        InputStream stream = in;
        in = null;
        if (stream != null) {
            stream.close();
        }
    }

    private void closeQuietly() {
        try {
            close();
        } catch (IOException ignored) {
        }
    }
}
