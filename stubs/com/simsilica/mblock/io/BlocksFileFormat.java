// Stand-in for mblock's BlocksFileFormat: reads and writes .blocks model files. Layout (big-endian
// DataOutput): int magic "BLKS", int version, int palette size, per palette entry: UTF base,
// UTF shape (both "" for empty), int raw value as written; then int length + CellArrayProtocol
// bytes of the cells as palette indexes. Block types are kept by name so ids stay valid across sets.
package com.simsilica.mblock.io;

import java.io.*;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simsilica.mblock.*;
import com.simsilica.mworld.io.CellArrayProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlocksFileFormat {
    static Logger log = LoggerFactory.getLogger(BlocksFileFormat.class);

    public static final int MAGIC = 0x424C4B53;
    public static final int VERSION = 1;

    private BlocksFileFormat() {
    }

    public static CellArray loadCellArray( String resource ) throws IOException {
        return readBlocks(resource, true).cells;
    }

    /**
     *  Reads a .blocks resource.  With resolveTypes and an initialized BlockTypeIndex,
     *  block types are found by name (unknown names become the bad type) keeping the
     *  tag bits; otherwise the raw values are kept as they were written.
     */
    public static BlockObject readBlocks( String resource, boolean resolveTypes ) throws IOException {
        InputStream in = BlocksFileFormat.class.getResourceAsStream(resource);
        if( in == null ) {
            throw new FileNotFoundException("Resource not found:" + resource);
        }
        try( DataInputStream din = new DataInputStream(new BufferedInputStream(in)) ) {
            return new BlockObject(read(din, resolveTypes));
        } catch( IllegalArgumentException e ) {
            throw new IOException("Bad blocks data in:" + resource, e);
        }
    }

    public static CellArray read( DataInputStream in, boolean resolveTypes ) throws IOException {
        if( in.readInt() != MAGIC ) {
            throw new IOException("Not a .blocks file");
        }
        int version = in.readInt();
        if( version != VERSION ) {
            throw new IOException("Unsupported .blocks version:" + version);
        }
        boolean byName = resolveTypes && BlockTypeIndex.getTypes().length > 0;
        int[] palette = new int[in.readInt()];
        for( int i = 0; i < palette.length; i++ ) {
            String base = in.readUTF();
            String shape = in.readUTF();
            int raw = in.readInt();
            int type = 0;
            if( !byName ) {
                palette[i] = raw;
                continue;
            }
            if( !base.isEmpty() ) {
                BlockName name = new BlockName(base, shape);
                type = BlockTypeIndex.findType(name, -1);
                if( type < 0 ) {
                    log.warn("Unknown block type:" + name + ", using the bad type");
                    type = BlockTypeIndex.getBadTypeIndex();
                }
            }
            palette[i] = type | (raw & ~MaskUtils.TYPE_MASK);
        }
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        CellArray cells = CellArrayProtocol.fromBytes(bytes);
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int x = 0; x < cells.getSizeX(); x++ ) {
                    int p = cells.getCell(x, y, z);
                    if( p < 0 || p >= palette.length ) {
                        throw new IOException("Bad palette index:" + p);
                    }
                    cells.setCell(x, y, z, palette[p]);
                }
            }
        }
        return cells;
    }

    /** Writes cells as .blocks; their block types must be registered in BlockTypeIndex. */
    public static void writeCellArray( CellArray cells, File file ) throws IOException {
        try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))) ) {
            write(cells, out);
        }
    }

    public static void write( CellArray cells, DataOutputStream out ) throws IOException {
        Map<Integer, Integer> paletteIndex = new HashMap<>();
        List<Integer> palette = new ArrayList<>();
        CellArray mapped = new CellArray(cells.getSizeX(), cells.getSizeY(), cells.getSizeZ());
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int x = 0; x < cells.getSizeX(); x++ ) {
                    int raw = cells.getCell(x, y, z);
                    Integer p = paletteIndex.get(raw);
                    if( p == null ) {
                        p = palette.size();
                        palette.add(raw);
                        paletteIndex.put(raw, p);
                    }
                    mapped.setCell(x, y, z, p);
                }
            }
        }
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(palette.size());
        for( int raw : palette ) {
            int type = MaskUtils.getType(raw);
            BlockType bt = BlockTypeIndex.getType(type);
            if( type != 0 && bt == null ) {
                throw new IOException("No block type registered for id:" + type);
            }
            out.writeUTF(type == 0 ? "" : bt.getName().getBase());
            out.writeUTF(type == 0 ? "" : bt.getName().getShape());
            out.writeInt(raw);
        }
        byte[] bytes = CellArrayProtocol.toBytes(mapped);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
