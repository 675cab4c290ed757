// Stand-in for the world engine's box morphology: fills (or, with type 0, empties) a world
// box [min..max] with one raw block type.
package com.simsilica.mworld.tile.morph;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Tile;

import java.util.Random;

public class BoxFill extends AbstractMorphology {
    private final Vec3i min;
    private final Vec3i max;
    private final int type;

    public BoxFill( Vec3i min, Vec3i max, int type ) {
        this.min = min;
        this.max = max;
        this.type = type;
    }

    public Vec3i getMin() {
        return min;
    }

    public Vec3i getMax() {
        return max;
    }

    public int getType() {
        return type;
    }

    @Override
    public Iterable<Short> getAffectedColumns( TileId tileId ) {
        return columnsIn(tileId, min.x, min.z, max.x, max.z);
    }

    @Override
    public boolean morph( Tile tile, Random rand ) {
        boolean changed = false;
        for( int x = min.x; x <= max.x; x++ ) {
            for( int z = min.z; z <= max.z; z++ ) {
                changed |= fillImage(tile, x, z, min.y, max.y, type);
            }
        }
        return changed;
    }

    @Override
    public boolean morph( ColumnData col, Tile tile, Random rand ) {
        boolean changed = false;
        for( int x = min.x; x <= max.x; x++ ) {
            for( int z = min.z; z <= max.z; z++ ) {
                changed |= fillColumn(col, x, z, min.y, max.y, type);
            }
        }
        return changed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("min", min).add("max", max).add("type", type).toString();
    }
}
