// Stand-in for the world engine's terrain image: size x size samples of a short elevation, a
// byte type and a byte light (negative = shade), indexed (x, z), with a DataVersion.
package com.simsilica.mworld.tile;

import com.google.common.base.MoreObjects;
import com.simsilica.mworld.DataVersion;

public class TerrainImage {
    private final TerrainImageId id;
    private final DataVersion version;
    private final int size;
    private final short[] elevations;
    private final byte[] types;
    private final byte[] lights;
    int storedVersion;

    public TerrainImage( TerrainImageId id, DataVersion version ) {
        this.id = id;
        this.version = version;
        this.size = id.getResolution().getSamples();
        this.elevations = new short[size * size];
        this.types = new byte[size * size];
        this.lights = new byte[size * size];
        this.storedVersion = version.getLoadVersion();
    }

    public TerrainImageId getId() {
        return id;
    }

    public DataVersion getVersion() {
        return version;
    }

    public int getSize() {
        return size;
    }

    /** True when the image changed since it was loaded or last stored. */
    public boolean isChanged() {
        return version.getVersion() != storedVersion;
    }

    public short[] getElevations() {
        return elevations;
    }

    public byte[] getTypes() {
        return types;
    }

    public byte[] getLights() {
        return lights;
    }

    public short getElevation( int x, int z ) {
        return elevations[x + z * size];
    }

    public void setElevation( int x, int z, short elevation ) {
        elevations[x + z * size] = elevation;
    }

    public byte getType( int x, int z ) {
        return types[x + z * size];
    }

    public void setType( int x, int z, byte type ) {
        types[x + z * size] = type;
    }

    public byte getLight( int x, int z ) {
        return lights[x + z * size];
    }

    public void setLight( int x, int z, byte light ) {
        lights[x + z * size] = light;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("version", version).toString();
    }
}
