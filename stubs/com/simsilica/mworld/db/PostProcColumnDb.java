// Stand-in for the world engine's post-processing column db: applies its processor once to
// each column the first time it hands it out, and remembers the processed columns.
package com.simsilica.mworld.db;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

public class PostProcColumnDb implements ColumnDb {
    private final ColumnDb delegate;
    private final ColumnPostProcessor processor;
    private final LoadingCache<ColumnId, ColumnData> processed;

    public PostProcColumnDb( ColumnDb delegate, ColumnPostProcessor processor ) {
        this.delegate = delegate;
        this.processor = processor;
        // Per-key loading: one slow column does not hold up the others
        this.processed = CacheBuilder.newBuilder().build(new CacheLoader<ColumnId, ColumnData>() {
            @Override
            public ColumnData load( ColumnId id ) {
                ColumnData col = delegate.getColumn(id);
                processor.apply(col);
                return col;
            }
        });
    }

    @Override
    public ColumnData getColumn( ColumnId id ) {
        return processed.getUnchecked(id);
    }

    @Override
    public void storeColumn( ColumnData col ) {
        processed.put(col.getColumnId(), col);
        delegate.storeColumn(col);
    }
}
