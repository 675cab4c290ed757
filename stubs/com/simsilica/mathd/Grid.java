// Stand-in for com.simsilica.mathd.Grid: a regular grid of cells; maps world positions to cell
// coordinates and packs cell coordinates into one long id (21 signed bits per axis).
package com.simsilica.mathd;

import com.google.common.base.MoreObjects;

public class Grid {

    private static final int BITS = 21;
    private static final long MASK = (1L << BITS) - 1;
    private static final int OFFSET = 1 << (BITS - 1);

    private Vec3i cellSize;

    public Grid( int cellSize ) {
        this(cellSize, cellSize, cellSize);
    }

    public Grid( int sx, int sy, int sz ) {
        if( sx <= 0 || sy <= 0 || sz <= 0 ) {
            throw new IllegalArgumentException("Cell sizes must be positive:" + sx + ", " + sy + ", " + sz);
        }
        this.cellSize = new Vec3i(sx, sy, sz);
    }

    public Vec3i getCellSize() {
        return cellSize.clone();
    }

    public Vec3i worldToCell( double x, double y, double z ) {
        return new Vec3i((int)Math.floor(x / cellSize.x), (int)Math.floor(y / cellSize.y),
                         (int)Math.floor(z / cellSize.z));
    }

    public Vec3i worldToCell( Vec3d pos ) {
        return worldToCell(pos.x, pos.y, pos.z);
    }

    /** The world position of the cell's minimum corner. */
    public Vec3d cellToWorld( Vec3i cell ) {
        return new Vec3d((double)cell.x * cellSize.x, (double)cell.y * cellSize.y, (double)cell.z * cellSize.z);
    }

    public long worldToId( Vec3d pos ) {
        Vec3i cell = worldToCell(pos);
        return cellToId(cell.x, cell.y, cell.z);
    }

    public long cellToId( int cx, int cy, int cz ) {
        return ((cx + OFFSET) & MASK) << (BITS * 2) | ((cy + OFFSET) & MASK) << BITS | ((cz + OFFSET) & MASK);
    }

    public Vec3i idToCell( long id ) {
        return new Vec3i((int)((id >>> (BITS * 2)) & MASK) - OFFSET, (int)((id >>> BITS) & MASK) - OFFSET,
                         (int)(id & MASK) - OFFSET);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("cellSize", cellSize).toString();
    }
}
