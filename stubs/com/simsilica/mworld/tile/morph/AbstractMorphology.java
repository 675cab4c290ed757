// Stand-in for the world engine's morphology base: a shape change recorded in a tile's
// MorphologyLayer that edits the tile images once and every generated column it affects.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class AbstractMorphology {

    /** Tile-local column ids (ColumnId.toTileLocalIndexId) this morphology changes. */
    public abstract Iterable<Short> getAffectedColumns( TileId tileId );

    /** Edits the tile's images; true if anything changed. */
    public abstract boolean morph( Tile tile, Random rand );

    /** Edits one column of the tile; true if anything changed. */
    public abstract boolean morph( ColumnData col, Tile tile, Random rand );

    /** Column ids covering the world x/z box [x0..x1] x [z0..z1] clipped to the tile. */
    protected static List<Short> columnsIn( TileId tileId, int x0, int z0, int x1, int z1 ) {
        List<Short> result = new ArrayList<>();
        int ox = tileId.getWorld(null).x;
        int oz = tileId.getWorld(null).z;
        int xMin = Math.max(x0 - ox, 0) >> 5, xMax = Math.min(x1 - ox, 1023) >> 5;
        int zMin = Math.max(z0 - oz, 0) >> 5, zMax = Math.min(z1 - oz, 1023) >> 5;
        for( int x = xMin; x <= xMax; x++ ) {
            for( int z = zMin; z <= zMax; z++ ) {
                result.add(ColumnId.toTileLocalIndexId(x, z));
            }
        }
        return result;
    }

    /**
     *  Applies a filled (or emptied when type is 0) vertical span [yMin..yMax] at world x/z
     *  to the tile's Terrain image: solid spans touching the ground raise it, empty spans
     *  reaching the surface lower it.  Points outside the tile are ignored.
     */
    protected static boolean fillImage( Tile tile, int x, int z, int yMin, int yMax, int type ) {
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        int scale = 1024 / terrain.getSize();
        int ix = (x - tile.getTileId().getWorld(null).x) / scale;
        int iz = (z - tile.getTileId().getWorld(null).z) / scale;
        if( ix < 0 || iz < 0 || ix >= terrain.getSize() || iz >= terrain.getSize() ) {
            return false;
        }
        int e = terrain.getElevation(ix, iz);
        if( type != 0 && yMin <= e && yMax + 1 > e ) {
            terrain.setElevation(ix, iz, (short)(yMax + 1));
            return true;
        }
        if( type == 0 && yMax + 1 >= e && yMin < e ) {
            terrain.setElevation(ix, iz, (short)yMin);
            return true;
        }
        return false;
    }

    /** Sets the column cells of world x/z in [yMin..yMax] to type (clearing fluid where solid). */
    protected static boolean fillColumn( ColumnData col, int x, int z, int yMin, int yMax, int type ) {
        int cx = x - col.getColumnId().getWorld(null).x;
        int cz = z - col.getColumnId().getWorld(null).z;
        if( cx < 0 || cz < 0 || cx >= 32 || cz >= 32 ) {
            return false;
        }
        boolean changed = false;
        for( int y = Math.max(0, yMin); y <= Math.min(yMax, col.getHeight() - 1); y++ ) {
            if( col.getCell(cx, y, cz) != type ) {
                col.setCell(cx, y, cz, type);
                changed = true;
            }
            if( type != 0 ) {
                col.getFluidData(y).setCell(cx, y % 32, cz, 0);
            }
        }
        return changed;
    }
}
