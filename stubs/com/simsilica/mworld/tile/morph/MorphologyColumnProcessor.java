// Stand-in for the world engine's morphology column processor: applies the tile's
// MorphologyLayer to a generated column.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

public class MorphologyColumnProcessor implements TileColumnProcessor {

    public MorphologyColumnProcessor() {
    }

    @Override
    public boolean apply( ColumnData col, Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        return layer != null && layer.apply(col, tile);
    }
}
