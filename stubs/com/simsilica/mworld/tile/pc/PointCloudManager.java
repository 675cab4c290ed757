// Stand-in for the world engine's point cloud manager: keeps each tile's ColumnStates (the
// subclass's initializeStates fills them the first time) and, per loaded or changed column,
// the point of each x/z's topmost cell through the PointIndexFunction.
package com.simsilica.mworld.tile.pc;

import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.db.ColumnListener;
import com.simsilica.mworld.db.ObservableColumnDb;
import com.simsilica.mworld.tile.ColumnStates;
import com.simsilica.mworld.tile.TerrainImageManager;
import com.simsilica.mworld.tile.TileManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointCloudManager {
    static Logger log = LoggerFactory.getLogger(PointCloudManager.class);

    private final File root;
    private final ObservableColumnDb colDb;
    private final TileManager tileManager;
    private final TerrainImageManager terrainImageManager;
    private final Map<TileId, ColumnStates> states = new ConcurrentHashMap<>();
    // Per column 32x32 packed points: y << 16 | type id << 8 | value, or -1 for none
    private final Map<ColumnId, int[]> points = new ConcurrentHashMap<>();
    private final ColumnListener listener = this::columnChanged;
    private volatile PointIndexFunction pointIndexFunction;

    public PointCloudManager( File root, ObservableColumnDb colDb, TileManager tileManager,
                              TerrainImageManager terrainImageManager ) {
        this.root = root;
        this.colDb = colDb;
        this.tileManager = tileManager;
        this.terrainImageManager = terrainImageManager;
        colDb.addColumnListener(listener);
    }

    public TileManager getTileManager() {
        return tileManager;
    }

    public TerrainImageManager getTerrainImageManager() {
        return terrainImageManager;
    }

    public void setPointIndexFunction( PointIndexFunction pointIndexFunction ) {
        this.pointIndexFunction = pointIndexFunction;
    }

    public PointIndexFunction getPointIndexFunction() {
        return pointIndexFunction;
    }

    /** Fills a tile's new states; returns true if it marked anything.  Default: nothing. */
    protected boolean initializeStates( TileId id, ColumnStates states ) {
        return false;
    }

    public ColumnStates getColumnStates( TileId id ) {
        ColumnStates result = states.get(id);
        if( result != null ) {
            return result;
        }
        synchronized( this ) {
            result = states.get(id);
            if( result == null ) {
                result = new ColumnStates(id);
                if( initializeStates(id, result) ) {
                    log.debug("Initialized states:" + result);
                }
                states.put(id, result);
            }
            return result;
        }
    }

    /** Builds the points of a column that was just loaded. */
    public void columnLoaded( ColumnData col ) {
        getColumnStates(col.getColumnId().getTileId());
        buildPoints(col);
    }

    /** A changed column is dirty and gets its points rebuilt. */
    protected void columnChanged( ColumnData col ) {
        getColumnStates(col.getColumnId().getTileId()).markDirty(col.getColumnId().getTileLocalIndexId());
        buildPoints(col);
    }

    protected void buildPoints( ColumnData col ) {
        PointIndexFunction function = pointIndexFunction;
        if( function == null ) {
            return;
        }
        int[] result = new int[32 * 32];
        PointIndex reuse = new PointIndex();
        for( int x = 0; x < 32; x++ ) {
            for( int z = 0; z < 32; z++ ) {
                int y = col.getHeight() - 1;
                while( y >= 0 && col.getCell(x, y, z) == 0 ) {
                    y--;
                }
                result[x + z * 32] = -1;
                if( y < 0 ) {
                    continue;
                }
                int raw = col.getCell(x, y, z);
                PointIndex p = function.getPointIndex(raw, MaskUtils.getType(raw), reuse);
                if( p != null && p.getType() != null ) {
                    result[x + z * 32] = (y << 16) | ((p.getType().getId() & 0xFF) << 8) | (p.getValue() & 0xFF);
                }
            }
        }
        points.put(col.getColumnId(), result);
    }

    /** The point of column-local x/z in a loaded column, or null when it has none. */
    public PointIndex getPoint( ColumnId id, int x, int z ) {
        int[] p = points.get(id);
        if( p == null || p[x + z * 32] < 0 ) {
            return null;
        }
        int v = p[x + z * 32];
        return new PointIndex(new PointType((byte)(v >> 8)), (byte)v);
    }

    /** The y of the point at column-local x/z, or -1 when it has none. */
    public int getPointElevation( ColumnId id, int x, int z ) {
        int[] p = points.get(id);
        return p == null || p[x + z * 32] < 0 ? -1 : p[x + z * 32] >>> 16;
    }

    public void terminate() {
        colDb.removeColumnListener(listener);
    }
}
