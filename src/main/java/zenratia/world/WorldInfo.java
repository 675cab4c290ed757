/*
 * Holds the metadata of one saved world (name, seed, creation time, spawn point, fractal hash and
 * world entity id), which the library class writes to and reads from a JSON world.info file. The
 * directory field is transient, so Gson leaves it out of the JSON. It is set once after saving or
 * loading, and from then on it resolves files such as the preview image inside the world's folder.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldInfo {

    public static final String DIR_EXTENSION = ".world";
    public static final String WORLD_INFO_FILE = "world.info";

    static Logger log = LoggerFactory.getLogger(WorldInfo.class);

    private transient File dir;

    private String name;
    /**
     * Milliseconds since the epoch; getCreatedDate wraps it in a new Date on each call, so callers
     * cannot change the stored value through the returned object.
     */
    private long created = System.currentTimeMillis();
    private long seed;

    private Vec3d spawnPoint;
    private Long fractalHash;

    private Long worldEntity;

    public WorldInfo( String name, long seed ) {
        this.seed = seed;
        this.name = name;
    }

    /**
     * A second call throws, so the directory stays fixed for the life of the instance once saving
     * or loading has assigned it.
     */
    protected void setDirectory( File dir ) {
        if( this.dir != null )
            throw new IllegalArgumentException( "WorldInfo already has a directory" );
        this.dir = dir;
    }

    public File getDirectory() {
        return dir;
    }

    public File getFile( String file ) {
        return new File(dir, file);
    }

    public String getName() {
        return name;
    }

    public long getSeed() {
        return seed;
    }

    public Date getCreatedDate() {
        return new Date(created);
    }

    public void setSpawnPoint( Vec3d spawnPoint ) {
        this.spawnPoint = spawnPoint;
    }

    public Vec3d getSpawnPoint() {
        return spawnPoint;
    }

    public void setFractalHash( Long fractalHash ) {
        this.fractalHash = fractalHash;
    }

    public Long getFractalHash() {
        return fractalHash;
    }

    public void setWorldEntity( long worldEntity ) {
        this.worldEntity = worldEntity;
    }

    public Long getWorldEntity() {
        return worldEntity;
    }

    /**
     * Returns null when the world folder has no preview.png, and ImageIO.read can also return null
     * when no decoder accepts the file; read failures are rethrown unchecked with the file path.
     */
    public BufferedImage getPreview() {
        File f = getFile("preview.png");
        if( !f.exists() )
            return null;
        try {
            BufferedImage image = ImageIO.read(f);
            return image;
        } catch( IOException e ) {
            throw new RuntimeException("Error reading preview:" + f, e);
        }
    }

    @Override
    public String toString() {
        return "WorldInfo[" + name + "]";
    }
}
