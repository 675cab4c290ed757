// Stand-in for the world engine's tree layer store: keeps each tile's TreeLayer
// as <root>/<tileX>_<tileZ>/tree.layer through the TreeLayerProtocol; a fresh Terrain image
// is shaded under the layer's trees.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mworld.tile.LayerDb;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;

import java.io.File;

public class TreeLayerDb extends LayerDb<TreeLayer, TreeLayerProtocol> {

    public TreeLayerDb( File root, TreeLayerProtocol protocol ) {
        super(root, protocol, TreeLayer.class, TreeLayer::new, "tree.layer", "tree");
    }

    @Override
    protected void loaded( Tile tile, TreeLayer layer ) {
        // A fresh Terrain image gets the shade of the stored and every later tree
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        if( terrain != null && terrain.getVersion().getLoadVersion() < 0 ) {
            layer.setShadeImage(terrain);
        }
    }
}
