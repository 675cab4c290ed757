// Stand-in for the world engine's tree cell writer: lets tree types write cells in tile
// coordinates (x/z tile-local, y absolute) into the one column being generated; cells outside
// it are ignored and only empty cells are filled.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnData;

public class TileColumnCells {
    private final ColumnData col;
    private final Vec3i local;
    private boolean changed;

    public TileColumnCells( ColumnData col ) {
        this.col = col;
        this.local = col.getColumnId().getTileLocal(null);
    }

    private boolean inside( int cx, int y, int cz ) {
        return cx >= 0 && cz >= 0 && cx < 32 && cz < 32 && y >= 0 && y < col.getHeight();
    }

    /** Returns the cell at tile x/z and absolute y, or -1 outside the column. */
    public int getCell( int x, int y, int z ) {
        int cx = x - local.x, cz = z - local.z;
        return inside(cx, y, cz) ? col.getCell(cx, y, cz) : -1;
    }

    public boolean setCell( int x, int y, int z, int type ) {
        int cx = x - local.x, cz = z - local.z;
        if( !inside(cx, y, cz) || col.getCell(cx, y, cz) != 0 ) {
            return false;
        }
        col.setCell(cx, y, cz, type);
        changed = true;
        return true;
    }

    public boolean isChanged() {
        return changed;
    }
}
