// Stand-in for mworld's CellArrayProtocol: a lossless compact byte form of a CellArray.
// Layout: version byte, varint sizeX/sizeY/sizeZ, then runs of (varint count, varint value)
// over the cells in x-fastest, then z, then y order. Values are written as unsigned 32 bits.
// No array (null) stays null both ways, as for an id that CellArrayStorage does not hold.
package com.simsilica.mworld.io;

import java.io.*;

import com.simsilica.mblock.CellArray;

public final class CellArrayProtocol {
    public static final int VERSION = 1;
    private static final int MAX_CELLS = 1 << 28;

    private CellArrayProtocol() {
    }

    public static byte[] toBytes( CellArray cells ) {
        if( cells == null ) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        bytes.write(VERSION);
        writeVar(bytes, sx);
        writeVar(bytes, sy);
        writeVar(bytes, sz);
        int run = 0;
        int last = 0;
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int v = cells.getCell(x, y, z);
                    if( run > 0 && v != last ) {
                        writeVar(bytes, run);
                        writeVar(bytes, last);
                        run = 0;
                    }
                    last = v;
                    run++;
                }
            }
        }
        if( run > 0 ) {
            writeVar(bytes, run);
            writeVar(bytes, last);
        }
        return bytes.toByteArray();
    }

    public static CellArray fromBytes( byte[] data ) {
        if( data == null ) {
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        int version = in.read();
        if( version != VERSION ) {
            throw new IllegalArgumentException("Unknown cell array version:" + version);
        }
        int sx = readVar(in);
        int sy = readVar(in);
        int sz = readVar(in);
        if( (long)sx * sy * sz > MAX_CELLS ) {
            throw new IllegalArgumentException("Cell array too large:" + sx + "x" + sy + "x" + sz);
        }
        CellArray result = new CellArray(sx, sy, sz);
        int count = sx * sy * sz;
        int run = 0;
        int value = 0;
        for( int i = 0; i < count; i++ ) {
            if( run == 0 ) {
                run = readVar(in);
                value = readVar(in);
                if( run <= 0 || run > count - i ) {
                    throw new IllegalArgumentException("Bad run length:" + run);
                }
            }
            int x = i % sx;
            int z = (i / sx) % sz;
            int y = i / (sx * sz);
            result.setCell(x, y, z, value);
            run--;
        }
        if( in.available() > 0 ) {
            throw new IllegalArgumentException("Extra bytes after cells:" + in.available());
        }
        return result;
    }

    private static void writeVar( ByteArrayOutputStream out, int value ) {
        long v = value & 0xFFFFFFFFL;
        while( v >= 0x80 ) {
            out.write((int)(v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write((int)v);
    }

    private static int readVar( ByteArrayInputStream in ) {
        long v = 0;
        for( int shift = 0; shift < 35; shift += 7 ) {
            int b = in.read();
            if( b < 0 ) {
                throw new IllegalArgumentException("Truncated cell array data");
            }
            v |= (long)(b & 0x7F) << shift;
            if( (b & 0x80) == 0 ) {
                return (int)v;
            }
        }
        throw new IllegalArgumentException("Bad varint in cell array data");
    }
}
