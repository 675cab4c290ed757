// Stand-in for the world engine's observable column db adapter: wraps a ColumnDb and tells
// every ColumnListener about each stored column.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableColumnDbAdapter implements ColumnDb, ObservableColumnDb {
    private final ColumnDb delegate;
    private final List<ColumnListener> listeners = new CopyOnWriteArrayList<>();

    public ObservableColumnDbAdapter( ColumnDb delegate ) {
        this.delegate = delegate;
    }

    @Override
    public ColumnData getColumn( ColumnId id ) {
        return delegate.getColumn(id);
    }

    @Override
    public void storeColumn( ColumnData col ) {
        delegate.storeColumn(col);
        for( ColumnListener l : listeners ) {
            l.columnChanged(col);
        }
    }

    @Override
    public void addColumnListener( ColumnListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeColumnListener( ColumnListener l ) {
        listeners.remove(l);
    }
}
