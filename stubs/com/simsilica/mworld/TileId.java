// Stand-in for the world engine's tile id: tile x/z indexes of a 1024x1024 world unit tile.
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;

public final class TileId {
    public static final int SIZE = 1024;

    private final int x;
    private final int z;

    public TileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static TileId fromWorld( double x, double z ) {
        return new TileId(Math.floorDiv((int)Math.floor(x), SIZE), Math.floorDiv((int)Math.floor(z), SIZE));
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /**
     *  Stable id: x in the high 32 bits, z in the low 32 bits.
     */
    public long getId() {
        return ((long)x << 32) | (z & 0xFFFFFFFFL);
    }

    public static TileId fromId( long id ) {
        return new TileId((int)(id >> 32), (int)id);
    }

    /**
     *  Returns the tile's minimum corner in world coordinates (y = 0).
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

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof TileId) ) {
            return false;
        }
        TileId other = (TileId)o;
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
