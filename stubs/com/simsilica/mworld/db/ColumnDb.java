// Stand-in for the world engine's column database: columns by id, stored back after edits.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

public interface ColumnDb {
    public ColumnData getColumn( ColumnId id );

    public void storeColumn( ColumnData col );
}
