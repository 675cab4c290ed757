// Stand-in for com.simsilica.ethereal.io.BitOutputStream: packs values of 1..32 bits, most
// significant bit first, into the bytes of an OutputStream. flush()/close() write the pending
// bits, zero-padded to a whole byte.
package com.simsilica.ethereal.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

public class BitOutputStream implements Closeable, Flushable {

    private OutputStream out;
    private long buffer;
    private int bits;

    public BitOutputStream( OutputStream out ) {
        this.out = out;
    }

    public void writeBits( int value, int count ) throws IOException {
        if( count < 1 || count > 32 ) {
            throw new IllegalArgumentException("Bit count must be 1..32:" + count);
        }
        buffer = (buffer << count) | (value & (0xFFFFFFFFL >>> (32 - count)));
        bits += count;
        while( bits >= 8 ) {
            bits -= 8;
            out.write((int)(buffer >>> bits) & 0xFF);
        }
    }

    public void writeBit( boolean bit ) throws IOException {
        writeBits(bit ? 1 : 0, 1);
    }

    @Override
    public void flush() throws IOException {
        if( bits > 0 ) {
            out.write((int)(buffer << (8 - bits)) & 0xFF);
            bits = 0;
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        out.close();
    }
}
