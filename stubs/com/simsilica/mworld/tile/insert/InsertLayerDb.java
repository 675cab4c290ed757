// Stand-in for the world engine's insert layer store: keeps each tile's InsertLayer
// as <root>/<tileX>_<tileZ>/insert.layer through the InsertLayerProtocol.
package com.simsilica.mworld.tile.insert;

import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.tile.TerrainImageDb;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsertLayerDb {
    static Logger log = LoggerFactory.getLogger(InsertLayerDb.class);

    private final File root;
    private final InsertLayerProtocol protocol;

    public InsertLayerDb( File root, InsertLayerProtocol protocol ) {
        this.root = root;
        this.protocol = protocol;
    }

    public InsertLayerProtocol getProtocol() {
        return protocol;
    }

    public void initialize() {
        root.mkdirs();
    }

    public void terminate() {
    }

    protected File getFile( Tile tile ) {
        return new File(TerrainImageDb.getTileDir(root, tile.getTileId()), "insert.layer");
    }

    /** Puts the stored layer (load version >= 0) or a new empty one (load version -1) in the tile. */
    public TileFunction getLoadFunction() {
        return tile -> {
            InsertLayer layer = null;
            try( DataInputStream in = TerrainImageDb.openRead(getFile(tile)) ) {
                if( in != null ) {
                    layer = protocol.read(tile.getTileId(), in);
                }
            } catch( IOException e ) {
                throw new RuntimeException("Error loading insert layer for:" + tile, e);
            }
            if( layer == null ) {
                layer = new InsertLayer(tile.getTileId(), new DataVersion(0, -1));
            }
            tile.put(InsertLayer.class, layer);
        };
    }

    /** Stores the tile's layer when it changed since it was loaded or stored. */
    public TileFunction getSaveFunction() {
        return tile -> {
            InsertLayer layer = tile.get(InsertLayer.class);
            if( layer == null || layer.getVersion().getVersion() == layer.storedVersion ) {
                return;
            }
            int version = layer.getVersion().getVersion();
            try {
                TerrainImageDb.write(getFile(tile), out -> protocol.write(layer, out));
                layer.storedVersion = version;
            } catch( IOException e ) {
                throw new RuntimeException("Error storing insert layer for:" + tile, e);
            }
        };
    }
}
