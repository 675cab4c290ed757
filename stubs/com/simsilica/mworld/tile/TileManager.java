// Stand-in for the world engine's tile manager: caches tiles; a new tile gets its images from
// the TerrainImageDb (or new ones) and then runs the registered tile functions once, in the
// order they were registered (resolution-less ones run for every resolution).
package com.simsilica.mworld.tile;

import com.simsilica.mworld.TileId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileManager {
    static Logger log = LoggerFactory.getLogger(TileManager.class);

    private static final int MAX_CACHED = 16;

    private final TerrainImageDb imageDb;
    private final List<Resolution> resolutions = new ArrayList<>();
    private final List<TileFunction> functions = new ArrayList<>();
    private final Map<String, Tile> cache = new LinkedHashMap<String, Tile>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry( Map.Entry<String, Tile> eldest ) {
            if( size() <= MAX_CACHED ) {
                return false;
            }
            // Changed images (from column edits) are kept before the tile is dropped
            imageDb.getSaveFunction().accept(eldest.getValue());
            return true;
        }
    };

    public TileManager( TerrainImageDb imageDb ) {
        this.imageDb = imageDb;
    }

    public TerrainImageDb getImageDb() {
        return imageDb;
    }

    /** Registers a function that runs for tiles of every resolution. */
    public synchronized void addTileFunction( TileFunction function ) {
        resolutions.add(null);
        functions.add(function);
    }

    public synchronized void addTileFunction( Resolution resolution, TileFunction... functions ) {
        for( TileFunction f : functions ) {
            resolutions.add(resolution);
            this.functions.add(f);
        }
    }

    /** Returns the cached tile, creating (and so generating or loading) it when needed. */
    public synchronized Tile getTile( TileId id, Resolution resolution ) {
        String key = id.getX() + "," + id.getZ() + "," + resolution;
        Tile tile = cache.get(key);
        if( tile != null ) {
            return tile;
        }
        long start = System.nanoTime();
        tile = new Tile(id, resolution);
        imageDb.getLoadFunction().accept(tile);
        for( int i = 0; i < functions.size(); i++ ) {
            Resolution r = resolutions.get(i);
            if( r == null || r == resolution ) {
                functions.get(i).accept(tile);
            }
        }
        cache.put(key, tile);
        log.info(String.format("Created %s in %.02f ms", tile, (System.nanoTime() - start) / 1000000.0));
        return tile;
    }

    /** Stores the changed images of every cached tile. */
    public synchronized void flush() {
        for( Tile tile : cache.values() ) {
            imageDb.getSaveFunction().accept(tile);
        }
    }
}
