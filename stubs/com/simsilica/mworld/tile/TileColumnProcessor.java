// Stand-in for the world engine's column processor: fills or edits one generated column from
// its tile. Returns true if the column should get tessellated.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.ColumnData;

public interface TileColumnProcessor {
    public boolean apply( ColumnData col, Tile tile );
}
