// Stand-in for the world engine's tile layer store base: keeps each tile's layer of one type
// as <root>/<tileX>_<tileZ>/<fileName> through the layer's protocol.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.BiFunction;

public abstract class LayerDb<L extends Layer, P extends LayerDb.Protocol<L>> {
    private final File root;
    private final P protocol;
    private final Class<L> type;
    private final BiFunction<TileId, DataVersion, L> factory;
    private final String fileName;
    private final String name;

    /** The name is the word for the layer in error messages. */
    protected LayerDb( File root, P protocol, Class<L> type, BiFunction<TileId, DataVersion, L> factory,
                       String fileName, String name ) {
        this.root = root;
        this.protocol = protocol;
        this.type = type;
        this.factory = factory;
        this.fileName = fileName;
        this.name = name;
    }

    public P getProtocol() {
        return protocol;
    }

    public void initialize() {
        root.mkdirs();
    }

    public void terminate() {
    }

    protected File getFile( Tile tile ) {
        return new File(TerrainImageDb.getTileDir(root, tile.getTileId()), fileName);
    }

    /** Called with the loaded or new layer once it is in the tile. */
    protected void loaded( Tile tile, L layer ) {
    }

    /** Puts the stored layer (load version >= 0) or a new empty one (load version -1) in the tile. */
    public TileFunction getLoadFunction() {
        return tile -> {
            L layer = null;
            try( DataInputStream in = TerrainImageDb.openRead(getFile(tile)) ) {
                if( in != null ) {
                    layer = protocol.read(tile.getTileId(), in);
                }
            } catch( IOException e ) {
                throw new RuntimeException("Error loading " + name + " layer for:" + tile, e);
            }
            if( layer == null ) {
                layer = factory.apply(tile.getTileId(), new DataVersion(0, -1));
            }
            tile.put(type, layer);
            loaded(tile, layer);
        };
    }

    /** Stores the tile's layer when it changed since it was loaded or stored. */
    public TileFunction getSaveFunction() {
        return tile -> {
            L layer = tile.get(type);
            if( layer == null || layer.getVersion().getVersion() == layer.storedVersion ) {
                return;
            }
            int version = layer.getVersion().getVersion();
            try {
                TerrainImageDb.write(getFile(tile), out -> protocol.write(layer, out));
                layer.storedVersion = version;
            } catch( IOException e ) {
                throw new RuntimeException("Error storing " + name + " layer for:" + tile, e);
            }
        };
    }

    /** Reads and writes one type of layer. */
    public interface Protocol<L extends Layer> {
        public L read( TileId tileId, DataInputStream in ) throws IOException;

        public void write( L layer, DataOutputStream out ) throws IOException;
    }
}
