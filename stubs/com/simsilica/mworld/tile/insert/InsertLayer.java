// Stand-in for the world engine's insert layer: a tile's block inserts and the tile-local
// column ids they cover.
package com.simsilica.mworld.tile.insert;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Layer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class InsertLayer extends Layer {
    final List<BlockInsert> inserts = new ArrayList<>();

    public InsertLayer( TileId tileId, DataVersion version ) {
        super(tileId, version);
    }

    public synchronized void addInsert( BlockInsert insert ) {
        inserts.add(insert);
        version.markChanged();
    }

    public synchronized List<BlockInsert> getInserts() {
        return new ArrayList<>(inserts);
    }

    /** Tile-local ids (ColumnId.toTileLocalIndexId) of the columns the inserts cover. */
    public synchronized Set<Short> getActiveBinIds() {
        Set<Short> result = new TreeSet<>();
        Vec3i origin = tileId.getWorld(null);
        for( BlockInsert insert : inserts ) {
            Vec3i loc = insert.getLocation();
            int x0 = Math.max(0, loc.x - origin.x) >> 5;
            int z0 = Math.max(0, loc.z - origin.z) >> 5;
            int x1 = Math.min(1023, loc.x - origin.x + insert.getSizeX() - 1) >> 5;
            int z1 = Math.min(1023, loc.z - origin.z + insert.getSizeZ() - 1) >> 5;
            for( int x = x0; x <= x1; x++ ) {
                for( int z = z0; z <= z1; z++ ) {
                    result.add(ColumnId.toTileLocalIndexId(x, z));
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("tileId", tileId).add("version", version)
                .add("inserts", inserts.size()).toString();
    }
}
