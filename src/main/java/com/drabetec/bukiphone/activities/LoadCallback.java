package com.drabetec.bukiphone.activities;

import com.google.android.exoplayer2.x0.h_2;
import com.google.android.exoplayer2.x0.t;

public final class LoadCallback implements h_2.a_2 {

    private final t source;

    public LoadCallback(t source) {
        this.source = source;
    }

    /**
     * Returns the source it was given.
     */
    @Override
    public final h_2 a() {
        return source;
    }
}
