// Stand-in for the world engine's insert column processor: writes the tile's insert cells into
// a generated column, merged with the existing cells through the IntCombiner; empty insert
// cells that carve clear the world cell.
package com.simsilica.mworld.tile.insert;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.IntCombiner;
import com.simsilica.mworld.BlockData;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

import java.util.function.Function;

public class InsertColumnProcessor implements TileColumnProcessor {

    private final Function<BlockDataId, BlockData> blocks;
    private final IntCombiner blockMerge;
    private final IntCombiner fluidMerge;

    /**
     *  fluidMerge combines (existing fluid, new cell value) for cells the insert sets or
     *  carves; null clears the fluid there.
     */
    public InsertColumnProcessor( Function<BlockDataId, BlockData> blocks, IntCombiner blockMerge,
                                  IntCombiner fluidMerge ) {
        this.blocks = blocks;
        this.blockMerge = blockMerge;
        this.fluidMerge = fluidMerge;
    }

    @Override
    public boolean apply( ColumnData col, Tile tile ) {
        InsertLayer layer = tile.get(InsertLayer.class);
        if( layer == null ) {
            return false;
        }
        Vec3i origin = col.getColumnId().getWorld(null);
        boolean changed = false;
        for( BlockInsert insert : layer.getInserts() ) {
            Vec3i loc = insert.getLocation();
            BlockData data = blocks.apply(insert.getBlockDataId());
            if( data == null || loc.x >= origin.x + 32 || loc.z >= origin.z + 32 ) {
                continue;
            }
            CellArray cells = data.getCells();
            int x0 = Math.max(loc.x, origin.x), x1 = Math.min(loc.x + cells.getSizeX(), origin.x + 32);
            int z0 = Math.max(loc.z, origin.z), z1 = Math.min(loc.z + cells.getSizeZ(), origin.z + 32);
            for( int x = x0; x < x1; x++ ) {
                for( int z = z0; z < z1; z++ ) {
                    for( int i = 0; i < cells.getSizeY(); i++ ) {
                        int y = loc.y + i;
                        if( y < 0 || y >= col.getHeight() ) {
                            continue;
                        }
                        int raw = cells.getCell(x - loc.x, i, z - loc.z);
                        if( raw == 0 && !insert.carves(i) ) {
                            continue;
                        }
                        int cx = x - origin.x, cz = z - origin.z;
                        int existing = col.getCell(cx, y, cz);
                        int value = raw == 0 ? 0 : blockMerge.apply(existing, raw);
                        if( value != existing ) {
                            col.setCell(cx, y, cz, value);
                            changed = true;
                        }
                        FluidData fluid = col.getFluidData(y);
                        int f = fluid.getCell(cx, y % 32, cz);
                        int nf = fluidMerge == null ? 0 : fluidMerge.apply(f, value);
                        if( nf != f ) {
                            fluid.setCell(cx, y % 32, cz, nf);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }
}
