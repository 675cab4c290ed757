// Stand-in for the world engine's SphereFill protocol: center, radius and type as 32 bit fields.
package com.simsilica.mworld.tile.morph;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

public class SphereFillProtocol implements ObjectProtocol<SphereFill> {

    @Override
    public int getProtocolVersion() {
        return 0;
    }

    @Override
    public void write( SphereFill data, BitOutputStream out ) throws IOException {
        BoxFillProtocol.writeVec(data.getCenter(), out);
        out.writeBits(data.getRadius(), 32);
        out.writeBits(data.getType(), 32);
    }

    @Override
    public SphereFill read( BitInputStream in ) throws IOException {
        return new SphereFill(BoxFillProtocol.readVec(in), in.readBits(32), in.readBits(32));
    }
}
