// Stand-in for the world engine's block-to-terrain-type hook: maps a raw cell (and its block
// type) to a terrain image type value, or -1 when the cell has none.
package com.simsilica.mworld.tile;

public interface TerrainTypeFunction {
    public int apply( int rawType, int blockType );
}
