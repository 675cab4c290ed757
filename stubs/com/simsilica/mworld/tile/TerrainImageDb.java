// Stand-in for the world engine's terrain image store: keeps each tile's images as gzipped
// files under <root>/<tileX>_<tileZ>/. A loaded image has load version >= 0.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerrainImageDb {
    static Logger log = LoggerFactory.getLogger(TerrainImageDb.class);

    private final File root;

    public TerrainImageDb( File root ) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    /** The folder that holds a tile's images and layers under the given root. */
    public static File getTileDir( File root, TileId id ) {
        return new File(root, id.getX() + "_" + id.getZ());
    }

    /** Opens a tile file for reading, or returns null when it does not exist. */
    public static DataInputStream openRead( File file ) throws IOException {
        if( !file.exists() ) {
            return null;
        }
        return new DataInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))));
    }

    /** Writes a tile file through a temporary file so a crash never leaves half a file. */
    public static void write( File file, Writer writer ) throws IOException {
        file.getParentFile().mkdirs();
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try( DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                                        new BufferedOutputStream(new FileOutputStream(temp)))) ) {
            writer.write(out);
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public interface Writer {
        public void write( DataOutputStream out ) throws IOException;
    }

    protected File getFile( TerrainImageId id ) {
        return new File(getTileDir(root, id.getTileId()), id.getType() + "-" + id.getResolution() + ".img");
    }

    /** Returns the stored image, or null when there is none. */
    public synchronized TerrainImage load( TerrainImageId id ) {
        try( DataInputStream in = openRead(getFile(id)) ) {
            if( in == null ) {
                return null;
            }
            int version = in.readInt();
            TerrainImage image = new TerrainImage(id, new DataVersion(version, version));
            int size = in.readInt();
            if( size != image.getSize() ) {
                throw new IOException("Image size mismatch:" + size + " for " + id);
            }
            byte[] bytes = new byte[size * size * 2];
            in.readFully(bytes);
            ByteBuffer.wrap(bytes).asShortBuffer().get(image.getElevations());
            in.readFully(image.getTypes());
            in.readFully(image.getLights());
            return image;
        } catch( IOException e ) {
            throw new RuntimeException("Error loading image:" + id, e);
        }
    }

    public synchronized void store( TerrainImage image ) {
        int version = image.getVersion().getVersion();
        try {
            write(getFile(image.getId()), out -> {
                out.writeInt(version);
                out.writeInt(image.getSize());
                ByteBuffer bytes = ByteBuffer.allocate(image.getElevations().length * 2);
                bytes.asShortBuffer().put(image.getElevations());
                out.write(bytes.array());
                out.write(image.getTypes());
                out.write(image.getLights());
            });
            image.storedVersion = version;
        } catch( IOException e ) {
            throw new RuntimeException("Error storing image:" + image.getId(), e);
        }
    }

    /** Puts the tile's stored images into it, or new ones (load version -1) where none are stored. */
    public TileFunction getLoadFunction() {
        return tile -> {
            for( TerrainImageType type : TerrainImageType.values() ) {
                TerrainImageId id = new TerrainImageId(tile.getTileId(), type, tile.getResolution());
                TerrainImage image = load(id);
                tile.put(type, image != null ? image : new TerrainImage(id, new DataVersion(0, -1)));
            }
        };
    }

    /** Stores the tile's images that changed since they were loaded or stored. */
    public TileFunction getSaveFunction() {
        return tile -> {
            for( TerrainImageType type : TerrainImageType.values() ) {
                TerrainImage image = tile.get(type, TerrainImage.class);
                if( image != null && image.isChanged() ) {
                    store(image);
                }
            }
        };
    }
}
