// Stand-in for the world engine's default world: cells by world position over the lit,
// observable column db. Edits are stored back through the db (so its listeners hear them),
// newly loaded columns are handed to the point cloud manager, and a column's light can be
// recomputed on request.
package com.simsilica.mworld.base;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.db.ColumnDb;
import com.simsilica.mworld.db.InitialSunlightProcessor;
import com.simsilica.mworld.db.InternalLightingProcessor;
import com.simsilica.mworld.db.LightingPostProcessor;
import com.simsilica.mworld.tile.TerrainImageManager;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.mworld.tile.pc.PointCloudManager;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWorld implements World {
    static Logger log = LoggerFactory.getLogger(DefaultWorld.class);

    private final ColumnDb colDb;
    // Kept for the engine's wiring; here tiles and images hear about edits through the
    // observable column db they listen to.
    private final TileManager tileManager;
    private final TerrainImageManager terrainImageManager;
    private final PointCloudManager pointCloudManager;
    private final int height;
    private final Set<ColumnId> loaded = ConcurrentHashMap.newKeySet();

    public DefaultWorld( ColumnDb colDb, TileManager tileManager, TerrainImageManager terrainImageManager,
                         PointCloudManager pointCloudManager, int height ) {
        this.colDb = colDb;
        this.tileManager = tileManager;
        this.terrainImageManager = terrainImageManager;
        this.pointCloudManager = pointCloudManager;
        this.height = height;
    }

    public void initialize() {
        log.info("initialize() height:" + height);
    }

    public void terminate() {
        log.info("terminate() loaded columns:" + loaded.size());
        terrainImageManager.terminate();
        pointCloudManager.terminate();
        loaded.clear();
    }

    @Override
    public ColumnData getColumn( ColumnId id ) {
        ColumnData col = colDb.getColumn(id);
        if( loaded.add(id) && pointCloudManager != null ) {
            pointCloudManager.columnLoaded(col);
        }
        return col;
    }

    @Override
    public int getWorldCell( Vec3d worldPos ) {
        int y = (int)Math.floor(worldPos.y);
        if( y < 0 || y >= height ) {
            return 0;
        }
        ColumnData col = getColumn(ColumnId.fromWorld(worldPos));
        return col.getCell(localX(worldPos), y, localZ(worldPos));
    }

    @Override
    public void setWorldCell( Vec3d worldPos, int value ) {
        int y = (int)Math.floor(worldPos.y);
        if( y < 0 || y >= height ) {
            throw new IllegalArgumentException("Outside of the world height:" + worldPos);
        }
        ColumnData col = getColumn(ColumnId.fromWorld(worldPos));
        col.setCell(localX(worldPos), y, localZ(worldPos), value);
        colDb.storeColumn(col);
    }

    /**
     *  Recomputes the column's sunlight and its spread, then stores the column.
     */
    public void recalculateLighting( ColumnId id ) {
        ColumnData col = getColumn(id);
        new InitialSunlightProcessor().apply(col);
        new InternalLightingProcessor().apply(col);
        new LightingPostProcessor().apply(col);
        colDb.storeColumn(col);
    }

    private static int localX( Vec3d worldPos ) {
        return Math.floorMod((int)Math.floor(worldPos.x), ColumnId.SIZE);
    }

    private static int localZ( Vec3d worldPos ) {
        return Math.floorMod((int)Math.floor(worldPos.z), ColumnId.SIZE);
    }
}
