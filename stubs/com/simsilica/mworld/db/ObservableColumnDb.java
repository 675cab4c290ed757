// Stand-in for the world engine's observable column database: columns plus change listeners.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

public interface ObservableColumnDb {
    public ColumnData getColumn( ColumnId id );

    public void addColumnListener( ColumnListener l );

    public void removeColumnListener( ColumnListener l );
}
