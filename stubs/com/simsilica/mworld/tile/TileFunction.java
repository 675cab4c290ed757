// Stand-in for the world engine's tile function: one step of a tile's generation, loading or
// saving, run by TileManager when the tile is first created.
package com.simsilica.mworld.tile;

public interface TileFunction {
    public void accept( Tile tile );
}
