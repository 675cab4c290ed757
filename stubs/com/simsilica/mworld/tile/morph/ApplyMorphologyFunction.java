// Stand-in for the world engine's morphology applier: runs each morphology of the tile's
// layer on freshly generated tile images (stored images already carry them).
package com.simsilica.mworld.tile.morph;

import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

import java.util.Random;

public class ApplyMorphologyFunction implements TileFunction {

    public ApplyMorphologyFunction() {
    }

    @Override
    public void accept( Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        if( layer == null || terrain.getVersion().getLoadVersion() >= 0 ) {
            return;
        }
        Random rand = new Random(tile.getTileId().getId());
        boolean changed = false;
        for( AbstractMorphology m : layer.getMorphologies() ) {
            changed |= m.morph(tile, rand);
        }
        // Rivers report false but still edit; mark both images so they get stored
        if( changed || !layer.getMorphologies().isEmpty() ) {
            terrain.getVersion().markChanged();
            tile.get(TerrainImageType.Fluid, TerrainImage.class).getVersion().markChanged();
        }
    }
}
