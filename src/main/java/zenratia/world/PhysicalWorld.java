package zenratia.world;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.db.ColumnDb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The world as physics sees it: raw cell values (block type plus generation bits)
 *  read from the masked but unlit column database.  Cells outside of the world's
 *  height read as empty.
 */
public class PhysicalWorld implements World {

    static Logger log = LoggerFactory.getLogger(PhysicalWorld.class);

    private ColumnDb colDb;
    private int height;

    public PhysicalWorld( ColumnDb colDb, int height ) {
        this.colDb = colDb;
        this.height = height;
    }

    @Override
    public ColumnData getColumn( ColumnId id ) {
        return colDb.getColumn(id);
    }

    @Override
    public int getWorldCell( Vec3d worldPos ) {
        // Floor, not a cast: y = -0.5 becomes -1 and reads as empty instead of landing in row 0.
        int y = (int)Math.floor(worldPos.y);
        if( y < 0 || y >= height ) {
            return 0;
        }
        ColumnData col = getColumn(ColumnId.fromWorld(worldPos));
        return col.getCell(localCell(worldPos.x), y, localCell(worldPos.z));
    }

    @Override
    public void setWorldCell( Vec3d worldPos, int value ) {
        int y = (int)Math.floor(worldPos.y);
        // Writes above or below the world throw, while reads there return 0.
        if( y < 0 || y >= height ) {
            throw new IllegalArgumentException("Outside of the world height:" + worldPos);
        }
        ColumnData col = getColumn(ColumnId.fromWorld(worldPos));
        col.setCell(localCell(worldPos.x), y, localCell(worldPos.z), value);
        // The guard skips building the message when trace is off.
        if( log.isTraceEnabled() ) {
            log.trace("setWorldCell(" + worldPos + ", " + value + ") in " + col);
        }
        // Store it back so that the change is kept
        colDb.storeColumn(col);
    }

    /**
     *  Converts a world coordinate to a cell inside its column (0 to 31).
     */
    private static int localCell( double world ) {
        // floorMod keeps negative coordinates in range: x = -1.5 floors to -2 and maps to
        // ColumnId.SIZE - 2.
        return Math.floorMod((int)Math.floor(world), ColumnId.SIZE);
    }
}
