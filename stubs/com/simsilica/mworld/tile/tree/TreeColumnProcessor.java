// Stand-in for the world engine's tree column processor: writes the tile's trees into a
// generated column.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

public class TreeColumnProcessor implements TileColumnProcessor {

    public TreeColumnProcessor() {
    }

    @Override
    public boolean apply( ColumnData col, Tile tile ) {
        TreeLayer layer = tile.get(TreeLayer.class);
        return layer != null && layer.apply(col, tile);
    }
}
