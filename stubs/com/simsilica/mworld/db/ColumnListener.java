// Stand-in for the world engine's column listener: told when a column was stored after a change.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;

public interface ColumnListener {
    public void columnChanged( ColumnData col );
}
