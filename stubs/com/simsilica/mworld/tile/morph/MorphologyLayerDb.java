// Stand-in for the world engine's morphology layer store: keeps each tile's MorphologyLayer
// as <root>/<tileX>_<tileZ>/morph.layer through the MorphologyLayerProtocol.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mworld.tile.LayerDb;

import java.io.File;

public class MorphologyLayerDb extends LayerDb<MorphologyLayer, MorphologyLayerProtocol> {

    public MorphologyLayerDb( File root, MorphologyLayerProtocol protocol ) {
        super(root, protocol, MorphologyLayer.class, MorphologyLayer::new, "morph.layer", "morphology");
    }
}
