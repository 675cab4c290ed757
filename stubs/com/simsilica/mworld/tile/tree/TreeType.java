// Stand-in for the world engine's tree type: creates trees for a tile, marks their footprint,
// writes their blocks into columns and their shade into the terrain image.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mworld.tile.TerrainImage;

import java.util.Random;

public interface TreeType {
    public String getName();

    public AtlasCell getAtlasCell( Tree tree );

    /** Resolves what the type needs (block ids) once every type is registered. */
    public void initialize( TreeTypeIndex index );

    /** Returns a tree at tile-local x/z on ground y, or null for none. */
    public Tree createTree( short x, short y, short z, TerrainImage terrain, Random rand );

    /** Marks the cells the tree occupies; false if it overlaps an already used cell. */
    public boolean markTree( Tree tree, boolean[][] used );

    /** Writes the tree's cells; true if any were written. */
    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand );

    /** Shades the terrain image under the tree; true if any sample changed. */
    public boolean insertTree( Tree tree, TerrainImage terrain );
}
