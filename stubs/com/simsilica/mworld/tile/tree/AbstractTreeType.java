// Stand-in for the world engine's tree type base: name and atlas cell, footprints within
// the tree's radius (shaped by inFootprint), shade of -15 under the trunk and -7 elsewhere.
package com.simsilica.mworld.tile.tree;

import com.google.common.base.MoreObjects;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.tile.TerrainImage;

import java.util.Random;

public abstract class AbstractTreeType implements TreeType {
    /** Generation tag OR'ed into every tree block type. */
    public static final int TREE_BITS = CellGenType.Flora.getBits();

    private final String name;
    private final AtlasCell atlasCell;

    protected AbstractTreeType( String name, AtlasCell atlasCell ) {
        this.name = name;
        this.atlasCell = atlasCell;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AtlasCell getAtlasCell( Tree tree ) {
        return atlasCell;
    }

    @Override
    public void initialize( TreeTypeIndex index ) {
    }

    @Override
    public Tree createTree( short x, short y, short z, TerrainImage terrain, Random rand ) {
        return new Tree(x, y, z, (byte)(4 + rand.nextInt(4)), (byte)1, this);
    }

    /** True when the offset (dx, dz) from the trunk, within the tree's radius, is covered. */
    protected boolean inFootprint( Tree tree, int dx, int dz ) {
        return true;
    }

    @Override
    public boolean markTree( Tree tree, boolean[][] used ) {
        boolean free = true;
        for( int x = Math.max(0, tree.x - tree.radius); x <= Math.min(used.length - 1, tree.x + tree.radius); x++ ) {
            for( int z = Math.max(0, tree.z - tree.radius); z <= Math.min(used[x].length - 1, tree.z + tree.radius); z++ ) {
                if( !inFootprint(tree, x - tree.x, z - tree.z) ) {
                    continue;
                }
                free &= !used[x][z];
                used[x][z] = true;
            }
        }
        return free;
    }

    @Override
    public boolean insertTree( Tree tree, TileColumnCells cells, Random rand ) {
        return false;
    }

    @Override
    public boolean insertTree( Tree tree, TerrainImage terrain ) {
        int size = terrain.getSize();
        boolean changed = false;
        for( int x = Math.max(0, tree.x - tree.radius); x <= Math.min(size - 1, tree.x + tree.radius); x++ ) {
            for( int z = Math.max(0, tree.z - tree.radius); z <= Math.min(size - 1, tree.z + tree.radius); z++ ) {
                if( !inFootprint(tree, x - tree.x, z - tree.z) ) {
                    continue;
                }
                byte light = (byte)(x == tree.x && z == tree.z ? -15 : -7);
                if( light < terrain.getLight(x, z) ) {
                    terrain.setLight(x, z, light);
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("atlasCell", atlasCell).toString();
    }
}
