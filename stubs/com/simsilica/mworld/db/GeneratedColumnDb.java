// Stand-in for the world engine's generated column db: returns a kept column, else loads it
// from its file under the db folder, else generates it. Generated and stored columns are kept
// in memory and written, one gzip file per column, so edits survive restarts.
package com.simsilica.mworld.db;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafData;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratedColumnDb implements ColumnDb {
    static Logger log = LoggerFactory.getLogger(GeneratedColumnDb.class);

    private static final int FORMAT_VERSION = 1;
    private static final int SIZE = LeafData.SIZE;
    private static final int CELLS = SIZE * SIZE * SIZE;

    private final File dir;
    private final Function<ColumnId, ColumnData> generator;
    private final LoadingCache<ColumnId, ColumnData> columns;

    public GeneratedColumnDb( File dir, Function<ColumnId, ColumnData> generator ) {
        this.dir = dir;
        this.generator = generator;
        if( !dir.isDirectory() && !dir.mkdirs() ) {
            throw new IllegalArgumentException("Cannot create column db folder:" + dir);
        }
        this.columns = CacheBuilder.newBuilder().build(new CacheLoader<ColumnId, ColumnData>() {
            @Override
            public ColumnData load( ColumnId id ) {
                return loadOrGenerate(id);
            }
        });
    }

    @Override
    public ColumnData getColumn( ColumnId id ) {
        return columns.getUnchecked(id);
    }

    @Override
    public void storeColumn( ColumnData col ) {
        columns.put(col.getColumnId(), col);
        write(col);
    }

    protected File getFile( ColumnId id ) {
        return new File(dir, "col_" + id.getX() + "_" + id.getZ() + ".gz");
    }

    protected ColumnData loadOrGenerate( ColumnId id ) {
        File file = getFile(id);
        if( file.exists() ) {
            try {
                return read(id, file);
            } catch( IOException e ) {
                log.error("Error reading " + file + ", generating the column again", e);
            }
        }
        ColumnData col = generator.apply(id);
        write(col);
        return col;
    }

    protected ColumnData read( ColumnId id, File file ) throws IOException {
        try( DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file), 65536))) ) {
            int version = in.readInt();
            if( version != FORMAT_VERSION ) {
                throw new IOException("Unknown column format:" + version);
            }
            ColumnData col = new ColumnData(id, in.readInt());
            byte[] bytes = new byte[CELLS * 4];
            for( int j = 0; j < col.getLeafs().length; j++ ) {
                LeafData leaf = col.getLeafs()[j];
                FluidData fluid = col.getFluid()[j];
                boolean cells = in.readBoolean();
                boolean fluids = in.readBoolean();
                if( cells ) {
                    in.readFully(bytes);
                    IntBuffer buffer = ByteBuffer.wrap(bytes).asIntBuffer();
                    forEachCell((x, y, z) -> leaf.setCell(x, y, z, buffer.get()));
                }
                if( fluids ) {
                    in.readFully(bytes);
                    IntBuffer buffer = ByteBuffer.wrap(bytes).asIntBuffer();
                    forEachCell((x, y, z) -> fluid.setCell(x, y, z, buffer.get()));
                }
            }
            return col;
        }
    }

    protected void write( ColumnData col ) {
        File file = getFile(col.getColumnId());
        File temp = new File(dir, file.getName() + ".tmp");
        synchronized( col ) {
            try {
                try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FastGzip(new FileOutputStream(temp)))) ) {
                    out.writeInt(FORMAT_VERSION);
                    out.writeInt(col.getLeafs().length);
                    byte[] bytes = new byte[CELLS * 4];
                    byte[] fluidBytes = new byte[CELLS * 4];
                    for( int j = 0; j < col.getLeafs().length; j++ ) {
                        LeafData leaf = col.getLeafs()[j];
                        FluidData fluid = col.getFluid()[j];
                        IntBuffer cells = ByteBuffer.wrap(bytes).asIntBuffer();
                        forEachCell((x, y, z) -> cells.put(leaf.getCell(x, y, z)));
                        IntBuffer fluids = ByteBuffer.wrap(fluidBytes).asIntBuffer();
                        forEachCell((x, y, z) -> fluids.put(fluid.getCell(x, y, z)));
                        boolean hasCells = hasData(bytes);
                        boolean hasFluid = hasData(fluidBytes);
                        out.writeBoolean(hasCells);
                        out.writeBoolean(hasFluid);
                        if( hasCells ) {
                            out.write(bytes);
                        }
                        if( hasFluid ) {
                            out.write(fluidBytes);
                        }
                    }
                }
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch( IOException e ) {
                throw new UncheckedIOException("Error writing column:" + file, e);
            }
        }
    }

    private static boolean hasData( byte[] bytes ) {
        for( byte b : bytes ) {
            if( b != 0 ) {
                return true;
            }
        }
        return false;
    }

    private interface CellVisitor {
        void visit( int x, int y, int z );
    }

    private static void forEachCell( CellVisitor visitor ) {
        for( int y = 0; y < SIZE; y++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                for( int x = 0; x < SIZE; x++ ) {
                    visitor.visit(x, y, z);
                }
            }
        }
    }

    // Columns are written often (every edit), so favour speed over size
    private static class FastGzip extends GZIPOutputStream {
        public FastGzip( OutputStream out ) throws IOException {
            super(out, 65536);
            def.setLevel(Deflater.BEST_SPEED);
        }
    }
}
