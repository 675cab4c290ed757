// Stand-in for the world engine's data version: the current version of a tile image or layer
// and the version it was loaded at (-1 when it was created, not loaded).
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;

public class DataVersion {
    private int version;
    private int loadVersion;

    public DataVersion( int version, int loadVersion ) {
        this.version = version;
        this.loadVersion = loadVersion;
    }

    public int getVersion() {
        return version;
    }

    public int getLoadVersion() {
        return loadVersion;
    }

    public void markChanged() {
        version++;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("version", version).add("loadVersion", loadVersion).toString();
    }
}
