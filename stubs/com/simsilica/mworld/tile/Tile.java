// Stand-in for the world engine's tile: a 1024x1024 area's terrain images (by type) and its
// layers (by class) at one resolution.
package com.simsilica.mworld.tile;

import com.google.common.base.MoreObjects;
import com.simsilica.mworld.TileId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tile {
    private final TileId tileId;
    private final Resolution resolution;
    private final Map<TerrainImageType, TerrainImage> images = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> layers = new ConcurrentHashMap<>();

    public Tile( TileId tileId, Resolution resolution ) {
        this.tileId = tileId;
        this.resolution = resolution;
    }

    public TileId getTileId() {
        return tileId;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public <T> T get( TerrainImageType type, Class<T> imageType ) {
        return imageType.cast(images.get(type));
    }

    public void put( TerrainImageType type, TerrainImage image ) {
        images.put(type, image);
    }

    public <T> T get( Class<T> layerType ) {
        return layerType.cast(layers.get(layerType));
    }

    public <T> void put( Class<T> layerType, T layer ) {
        layers.put(layerType, layer);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("tileId", tileId).add("resolution", resolution).toString();
    }
}
