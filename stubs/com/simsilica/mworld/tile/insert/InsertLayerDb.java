// Stand-in for the world engine's insert layer store: keeps each tile's InsertLayer
// as <root>/<tileX>_<tileZ>/insert.layer through the InsertLayerProtocol.
package com.simsilica.mworld.tile.insert;

import com.simsilica.mworld.tile.LayerDb;

import java.io.File;

public class InsertLayerDb extends LayerDb<InsertLayer, InsertLayerProtocol> {

    public InsertLayerDb( File root, InsertLayerProtocol protocol ) {
        super(root, protocol, InsertLayer.class, InsertLayer::new, "insert.layer", "insert");
    }
}
