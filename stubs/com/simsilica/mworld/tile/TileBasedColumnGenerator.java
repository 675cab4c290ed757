// Stand-in for the world engine's tile based column generator: builds a column from its
// (High resolution) tile by running each column processor in turn.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

import java.util.function.Function;

public class TileBasedColumnGenerator implements Function<ColumnId, ColumnData> {

    private final TileManager tileManager;
    private final int leafCount;
    private final TileColumnProcessor[] processors;

    public TileBasedColumnGenerator( TileManager tileManager, int leafCount, TileColumnProcessor... processors ) {
        this.tileManager = tileManager;
        this.leafCount = leafCount;
        this.processors = processors;
    }

    @Override
    public ColumnData apply( ColumnId id ) {
        Tile tile = tileManager.getTile(id.getTileId(), Resolution.High);
        ColumnData col = new ColumnData(id, leafCount);
        for( TileColumnProcessor p : processors ) {
            p.apply(col, tile);
        }
        return col;
    }
}
