// Stand-in for the world engine's terrain image id: tile, image type and resolution.
package com.simsilica.mworld.tile;

import com.google.common.base.MoreObjects;
import com.simsilica.mworld.TileId;

import java.util.Objects;

public final class TerrainImageId {
    private final TileId tileId;
    private final TerrainImageType type;
    private final Resolution resolution;

    public TerrainImageId( TileId tileId, TerrainImageType type, Resolution resolution ) {
        this.tileId = tileId;
        this.type = type;
        this.resolution = resolution;
    }

    public TileId getTileId() {
        return tileId;
    }

    public TerrainImageType getType() {
        return type;
    }

    public Resolution getResolution() {
        return resolution;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof TerrainImageId) ) {
            return false;
        }
        TerrainImageId other = (TerrainImageId)o;
        return other.tileId.equals(tileId) && other.type == type && other.resolution == resolution;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tileId, type, resolution);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("tileId", tileId).add("type", type)
                .add("resolution", resolution).toString();
    }
}
