// Stand-in for the world engine's tree layer store: keeps each tile's TreeLayer
// as <root>/<tileX>_<tileZ>/tree.layer through the TreeLayerProtocol; a fresh Terrain image
// is shaded under the layer's trees.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageDb;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeLayerDb {
    static Logger log = LoggerFactory.getLogger(TreeLayerDb.class);

    private final File root;
    private final TreeLayerProtocol protocol;

    public TreeLayerDb( File root, TreeLayerProtocol protocol ) {
        this.root = root;
        this.protocol = protocol;
    }

    public TreeLayerProtocol getProtocol() {
        return protocol;
    }

    public void initialize() {
        root.mkdirs();
    }

    public void terminate() {
    }

    protected File getFile( Tile tile ) {
        return new File(TerrainImageDb.getTileDir(root, tile.getTileId()), "tree.layer");
    }

    /** Puts the stored layer (load version >= 0) or a new empty one (load version -1) in the tile. */
    public TileFunction getLoadFunction() {
        return tile -> {
            TreeLayer layer = null;
            try( DataInputStream in = TerrainImageDb.openRead(getFile(tile)) ) {
                if( in != null ) {
                    layer = protocol.read(tile.getTileId(), in);
                }
            } catch( IOException e ) {
                throw new RuntimeException("Error loading tree layer for:" + tile, e);
            }
            if( layer == null ) {
                layer = new TreeLayer(tile.getTileId(), new DataVersion(0, -1));
            }
            tile.put(TreeLayer.class, layer);
            // A fresh Terrain image gets the shade of the stored and every later tree
            TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
            if( terrain != null && terrain.getVersion().getLoadVersion() < 0 ) {
                layer.setShadeImage(terrain);
            }
        };
    }

    /** Stores the tile's layer when it changed since it was loaded or stored. */
    public TileFunction getSaveFunction() {
        return tile -> {
            TreeLayer layer = tile.get(TreeLayer.class);
            if( layer == null || layer.getVersion().getVersion() == layer.storedVersion ) {
                return;
            }
            int version = layer.getVersion().getVersion();
            try {
                TerrainImageDb.write(getFile(tile), out -> protocol.write(layer, out));
                layer.storedVersion = version;
            } catch( IOException e ) {
                throw new RuntimeException("Error storing tree layer for:" + tile, e);
            }
        };
    }
}
