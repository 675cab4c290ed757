// Stand-in for the world engine's sphere morphology: fills (or, with type 0, empties) the
// cells within radius of a world center with one raw block type.
package com.simsilica.mworld.tile.morph;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Tile;

import java.util.Random;

public class SphereFill extends AbstractMorphology {
    private final Vec3i center;
    private final int radius;
    private final int type;

    public SphereFill( Vec3i center, int radius, int type ) {
        this.center = center;
        this.radius = radius;
        this.type = type;
    }

    public Vec3i getCenter() {
        return center;
    }

    public int getRadius() {
        return radius;
    }

    public int getType() {
        return type;
    }

    @Override
    public Iterable<Short> getAffectedColumns( TileId tileId ) {
        return columnsIn(tileId, center.x - radius, center.z - radius, center.x + radius, center.z + radius);
    }

    /** Half height of the sphere above x/z offset (dx, dz), or -1 outside it. */
    private int halfHeight( int dx, int dz ) {
        int rest = radius * radius - dx * dx - dz * dz;
        return rest < 0 ? -1 : (int)Math.sqrt(rest);
    }

    @Override
    public boolean morph( Tile tile, Random rand ) {
        boolean changed = false;
        for( int dx = -radius; dx <= radius; dx++ ) {
            for( int dz = -radius; dz <= radius; dz++ ) {
                int h = halfHeight(dx, dz);
                if( h >= 0 ) {
                    changed |= fillImage(tile, center.x + dx, center.z + dz, center.y - h, center.y + h, type);
                }
            }
        }
        return changed;
    }

    @Override
    public boolean morph( ColumnData col, Tile tile, Random rand ) {
        boolean changed = false;
        for( int dx = -radius; dx <= radius; dx++ ) {
            for( int dz = -radius; dz <= radius; dz++ ) {
                int h = halfHeight(dx, dz);
                if( h >= 0 ) {
                    changed |= fillColumn(col, center.x + dx, center.z + dz, center.y - h, center.y + h, type);
                }
            }
        }
        return changed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("center", center).add("radius", radius).add("type", type).toString();
    }
}
