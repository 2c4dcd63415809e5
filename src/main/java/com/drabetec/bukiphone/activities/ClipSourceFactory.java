/*
 * Gives ExoPlayer a DataSource.Factory backed by one raw-resource source, so each createDataSource
 * call returns that same instance.
 */
package com.drabetec.bukiphone.activities;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

public final class ClipSourceFactory implements DataSource.Factory {

    private final RawResourceDataSource source;

    public ClipSourceFactory(RawResourceDataSource source) {
        this.source = source;
    }

    /**
     * Returns the source it was given.
     */
    @Override
    public final DataSource createDataSource() {
        return source;
    }
}
