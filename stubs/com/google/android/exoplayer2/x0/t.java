// Plain stand-in for the ExoPlayer media library's RawResourceDataSource. Not the library's code.
package com.google.android.exoplayer2.x0;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class t implements h_2 {

    public static class a_2 extends IOException {
        public a_2(String message) {
            super(message);
        }
    }

    private final Context context;
    private Uri uri;
    private InputStream in;

    public t(Context context) {
        this.context = context;
    }

    public static Uri b(int rawResId) {
        return Uri.parse("rawresource:///" + rawResId);
    }

    /** Opens the raw resource named by the spec's uri; the length is not known (-1). */
    @Override
    public long a(j spec) throws a_2 {
        closeQuietly();
        uri = spec.uri;
        int id;
        try {
            id = Integer.parseInt(uri.getLastPathSegment());
        } catch (NumberFormatException | NullPointerException e) {
            throw new a_2("Resource identifier must be an integer: " + uri);
        }
        try {
            in = context.getResources().openRawResource(id);
        } catch (Resources.NotFoundException e) {
            throw new a_2("Raw resource not found: " + uri);
        }
        return -1;
    }

    @Override
    public int a(byte[] buf, int off, int len) throws IOException {
        return in.read(buf, off, len);
    }

    @Override
    public Uri b() {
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
