// Stand-in for the world engine's insert image function: writes the terrain types (through the
// TerrainTypeFunction and IntCombiner) and ground elevations of a tile's inserts into its
// freshly generated Terrain image.
package com.simsilica.mworld.tile.insert;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.IntCombiner;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.TerrainTypeFunction;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

import java.util.function.Function;

public class ApplyInsertsFunction implements TileFunction {
    /** A combiner result that keeps the existing terrain type. */
    public static final int KEEP = -2;

    private final Function<BlockDataId, BlockData> blocks;
    private final TerrainTypeFunction typeFunction;
    private final IntCombiner typeMerge;

    public ApplyInsertsFunction( Function<BlockDataId, BlockData> blocks, TerrainTypeFunction typeFunction,
                                 IntCombiner typeMerge ) {
        this.blocks = blocks;
        this.typeFunction = typeFunction;
        this.typeMerge = typeMerge;
    }

    @Override
    public void accept( Tile tile ) {
        InsertLayer layer = tile.get(InsertLayer.class);
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        if( layer == null || terrain.getVersion().getLoadVersion() >= 0 ) {
            return;  // stored images already carry their inserts
        }
        Vec3i origin = tile.getTileId().getWorld(null);
        int scale = 1024 / terrain.getSize();
        boolean changed = false;
        for( BlockInsert insert : layer.getInserts() ) {
            BlockData data = blocks.apply(insert.getBlockDataId());
            if( data == null ) {
                continue;
            }
            CellArray cells = data.getCells();
            Vec3i loc = insert.getLocation();
            for( int x = 0; x < cells.getSizeX(); x++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    int tx = loc.x - origin.x + x;
                    int tz = loc.z - origin.z + z;
                    if( tx < 0 || tz < 0 || tx >= 1024 || tz >= 1024 || tx % scale != 0 || tz % scale != 0 ) {
                        continue;
                    }
                    changed |= apply(terrain, tx / scale, tz / scale, insert, cells, x, z);
                }
            }
        }
        if( changed ) {
            terrain.getVersion().markChanged();
        }
    }

    private boolean apply( TerrainImage terrain, int ix, int iz, BlockInsert insert, CellArray cells, int x, int z ) {
        int top = cells.getSizeY() - 1;
        while( top >= 0 && cells.getCell(x, top, z) == 0 ) {
            top--;
        }
        if( top < 0 ) {
            return false;
        }
        int raw = cells.getCell(x, top, z);
        int type = typeFunction.apply(raw, MaskUtils.getType(raw));
        int ground = insert.getLocation().y + insert.getGroundLevel();
        if( type >= 0 ) {
            // A ground block tops this spot
            terrain.setElevation(ix, iz, (short)(insert.getLocation().y + top + 1));
        } else if( insert.carves(insert.getGroundLevel()) && terrain.getElevation(ix, iz) > ground ) {
            terrain.setElevation(ix, iz, (short)ground);
        }
        int merged = typeMerge.apply(terrain.getType(ix, iz), type);
        if( merged != KEEP ) {
            terrain.setType(ix, iz, (byte)merged);
        }
        return true;
    }
}
