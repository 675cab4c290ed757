// Stand-in for the world engine's BoxFill protocol: min, max and type as 32 bit fields.
package com.simsilica.mworld.tile.morph;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

public class BoxFillProtocol implements ObjectProtocol<BoxFill> {

    @Override
    public int getProtocolVersion() {
        return 0;
    }

    @Override
    public void write( BoxFill data, BitOutputStream out ) throws IOException {
        writeVec(data.getMin(), out);
        writeVec(data.getMax(), out);
        out.writeBits(data.getType(), 32);
    }

    @Override
    public BoxFill read( BitInputStream in ) throws IOException {
        return new BoxFill(readVec(in), readVec(in), in.readBits(32));
    }

    static void writeVec( Vec3i v, BitOutputStream out ) throws IOException {
        out.writeBits(v.x, 32);
        out.writeBits(v.y, 32);
        out.writeBits(v.z, 32);
    }

    static Vec3i readVec( BitInputStream in ) throws IOException {
        return new Vec3i(in.readBits(32), in.readBits(32), in.readBits(32));
    }
}
