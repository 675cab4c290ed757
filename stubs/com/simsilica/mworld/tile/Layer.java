// Stand-in for the world engine's tile layer base: what the insert, morphology and tree layers
// share, the tile id, the data version and the version last loaded or stored.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;

public abstract class Layer {
    protected final TileId tileId;
    protected final DataVersion version;
    int storedVersion;

    protected Layer( TileId tileId, DataVersion version ) {
        this.tileId = tileId;
        this.version = version;
        this.storedVersion = version.getLoadVersion();
    }

    public TileId getTileId() {
        return tileId;
    }

    public DataVersion getVersion() {
        return version;
    }
}
