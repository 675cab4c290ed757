// Stand-in for the world engine's terrain image manager: listens for column changes and
// refreshes that column's area of its tile's Terrain image (elevation and type of the topmost
// cell the TerrainTypeFunction maps to a type >= 0); getTerrainImage stores pending changes.
package com.simsilica.mworld.tile;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.db.ColumnListener;
import com.simsilica.mworld.db.ObservableColumnDb;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerrainImageManager {
    static Logger log = LoggerFactory.getLogger(TerrainImageManager.class);

    private final File root;
    private final TerrainImageDb imageDb;
    private final ObservableColumnDb colDb;
    private final TileManager tileManager;
    private final TerrainTypeFunction typeFunction;
    private final ColumnListener listener = this::columnChanged;

    public TerrainImageManager( File root, TerrainImageDb imageDb, ObservableColumnDb colDb,
                                TileManager tileManager, TerrainTypeFunction typeFunction ) {
        this.root = root;
        this.imageDb = imageDb;
        this.colDb = colDb;
        this.tileManager = tileManager;
        this.typeFunction = typeFunction;
        colDb.addColumnListener(listener);
    }

    /** Returns the tile's image, first storing it if column changes are still unsaved. */
    public TerrainImage getTerrainImage( TileId id, TerrainImageType type, Resolution resolution ) {
        TerrainImage image = tileManager.getTile(id, resolution).get(type, TerrainImage.class);
        if( image.isChanged() ) {
            imageDb.store(image);
        }
        return image;
    }

    /** Updates the Terrain image area under the column from its cells. */
    public void columnChanged( ColumnData col ) {
        TerrainImage image = tileManager.getTile(col.getColumnId().getTileId(), Resolution.High)
                                        .get(TerrainImageType.Terrain, TerrainImage.class);
        Vec3i local = col.getColumnId().getTileLocal(null);
        int scale = 1024 / image.getSize();
        boolean changed = false;
        for( int x = 0; x < 32; x += scale ) {
            for( int z = 0; z < 32; z += scale ) {
                for( int y = col.getHeight() - 1; y >= 0; y-- ) {
                    int raw = col.getCell(x, y, z);
                    if( raw == 0 ) {
                        continue;
                    }
                    int type = typeFunction.apply(raw, MaskUtils.getType(raw));
                    if( type < 0 ) {
                        continue;
                    }
                    int ix = (local.x + x) / scale;
                    int iz = (local.z + z) / scale;
                    if( image.getElevation(ix, iz) != y + 1 || image.getType(ix, iz) != (byte)type ) {
                        image.setElevation(ix, iz, (short)(y + 1));
                        image.setType(ix, iz, (byte)type);
                        changed = true;
                    }
                    break;
                }
            }
        }
        if( changed ) {
            image.getVersion().markChanged();
        }
    }

    /** Stops listening and stores every changed image of the cached tiles. */
    public void terminate() {
        colDb.removeColumnListener(listener);
        tileManager.flush();
    }
}
