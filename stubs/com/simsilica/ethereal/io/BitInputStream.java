// Stand-in for com.simsilica.ethereal.io.BitInputStream: reads values of 1..32 bits, most
// significant bit first, as BitOutputStream wrote them.
package com.simsilica.ethereal.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BitInputStream implements Closeable {

    private InputStream in;
    private long buffer;
    private int bits;

    public BitInputStream( InputStream in ) {
        this.in = in;
    }

    /** Returns the next count bits as the low bits of an int (count 32 fills the sign bit). */
    public int readBits( int count ) throws IOException {
        if( count < 1 || count > 32 ) {
            throw new IllegalArgumentException("Bit count must be 1..32:" + count);
        }
        while( bits < count ) {
            int b = in.read();
            if( b < 0 ) {
                throw new EOFException("End of stream with " + bits + " bits left, " + count + " wanted");
            }
            buffer = (buffer << 8) | b;
            bits += 8;
        }
        bits -= count;
        return (int)((buffer >>> bits) & (0xFFFFFFFFL >>> (32 - count)));
    }

    public boolean readBit() throws IOException {
        return readBits(1) != 0;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
