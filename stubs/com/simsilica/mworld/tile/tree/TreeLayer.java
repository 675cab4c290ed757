// Stand-in for the world engine's tree layer: a tile's trees; writes them into the columns
// they reach and, once given the tile's fresh Terrain image, shades it under each tree.
package com.simsilica.mworld.tile.tree;

import com.google.common.base.MoreObjects;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Layer;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.Tile;

import java.util.*;

public class TreeLayer extends Layer {
    final List<Tree> trees = new ArrayList<>();
    private Map<Short, List<Tree>> byColumn;
    private TerrainImage shadeImage;

    public TreeLayer( TileId tileId, DataVersion version ) {
        super(tileId, version);
    }

    public synchronized void addTree( Tree tree ) {
        trees.add(tree);
        byColumn = null;
        version.markChanged();
        if( shadeImage != null && tree.type.insertTree(tree, shadeImage) ) {
            shadeImage.getVersion().markChanged();
        }
    }

    public synchronized List<Tree> getTrees() {
        return new ArrayList<>(trees);
    }

    /** Shades the image under every tree now and every tree added later. */
    public synchronized void setShadeImage( TerrainImage image ) {
        this.shadeImage = image;
        boolean changed = false;
        for( Tree tree : trees ) {
            changed |= tree.type.insertTree(tree, image);
        }
        if( changed ) {
            image.getVersion().markChanged();
        }
    }

    /** Writes the trees reaching the column into it; true if any cell was written. */
    public boolean apply( ColumnData col, Tile tile ) {
        List<Tree> list;
        synchronized( this ) {
            if( byColumn == null ) {
                byColumn = new HashMap<>();
                for( Tree t : trees ) {
                    for( int x = Math.max(0, t.x - t.radius) >> 5; x <= Math.min(1023, t.x + t.radius) >> 5; x++ ) {
                        for( int z = Math.max(0, t.z - t.radius) >> 5; z <= Math.min(1023, t.z + t.radius) >> 5; z++ ) {
                            byColumn.computeIfAbsent(ColumnId.toTileLocalIndexId(x, z), k -> new ArrayList<>()).add(t);
                        }
                    }
                }
            }
            list = byColumn.getOrDefault(col.getColumnId().getTileLocalIndexId(), Collections.emptyList());
        }
        TileColumnCells cells = new TileColumnCells(col);
        for( Tree t : list ) {
            // Seeded per tree so a tree split over columns gets the same shape in each
            Random rand = new Random(tileId.getId() * 1048576L + t.x * 1024L + t.z);
            t.type.insertTree(t, cells, rand);
        }
        return cells.isChanged();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("tileId", tileId).add("version", version)
                .add("trees", trees.size()).toString();
    }
}
