// Stand-in for the world engine's column id: column x/z indexes of a 32x32 world unit column.
// A 1024 unit tile holds 32x32 columns.
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

public final class ColumnId {
    public static final int SIZE = 32;
    public static final Grid GRID = new Grid(SIZE);

    private static final int PER_TILE = TileId.SIZE / SIZE;

    private final int x;
    private final int z;

    public ColumnId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static ColumnId fromWorld( Vec3d pos ) {
        return fromWorld((int)Math.floor(pos.x), (int)Math.floor(pos.z));
    }

    public static ColumnId fromWorld( int x, int z ) {
        return new ColumnId(Math.floorDiv(x, SIZE), Math.floorDiv(z, SIZE));
    }

    /**
     *  Id of a column inside its tile (z * 32 + x), from the column's cell coordinates.
     */
    public static short toTileLocalIndexId( int cellX, int cellZ ) {
        return (short)(Math.floorMod(cellZ, PER_TILE) * PER_TILE + Math.floorMod(cellX, PER_TILE));
    }

    public static ColumnId fromTileLocalIndexId( TileId tile, short id ) {
        return new ColumnId(tile.getX() * PER_TILE + id % PER_TILE, tile.getZ() * PER_TILE + id / PER_TILE);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public TileId getTileId() {
        return new TileId(Math.floorDiv(x, PER_TILE), Math.floorDiv(z, PER_TILE));
    }

    public short getTileLocalIndexId() {
        return toTileLocalIndexId(x, z);
    }

    /**
     *  Returns the column origin inside its tile in world units (0..992).
     */
    public Vec3i getTileLocal( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        store.x = Math.floorMod(x, PER_TILE) * SIZE;
        store.y = 0;
        store.z = Math.floorMod(z, PER_TILE) * SIZE;
        return store;
    }

    /**
     *  Returns the column origin in world coordinates (y = 0).
     */
    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        store.x = x * SIZE;
        store.y = 0;
        store.z = z * SIZE;
        return store;
    }

    /**
     *  True when the world position's x/z lies inside this column.
     */
    public boolean contains( Vec3i worldPos ) {
        return Math.floorDiv(worldPos.x, SIZE) == x && Math.floorDiv(worldPos.z, SIZE) == z;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ColumnId) ) {
            return false;
        }
        ColumnId other = (ColumnId)o;
        return other.x == x && other.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("x", x).add("z", z).toString();
    }
}
