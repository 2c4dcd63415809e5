package app.lesson.ui;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

/**
 * Always hands back the same RawResourceDataSource instance, never a new one.
 */
public final class PlayerSourceProvider implements DataSource.Factory {
    private final RawResourceDataSource source;


    public PlayerSourceProvider(RawResourceDataSource source) {

        this.source = source;
    }

    @Override
    public final DataSource createDataSource() {
        return this.source;
    }
}
