// Stand-in for mworld's ObjectProtocol: writes and reads one kind of layer object to/from bit
// streams (e.g. the morphology layer's RiverSections). read must mirror write.
package com.simsilica.mworld.io;

import java.io.IOException;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;

public interface ObjectProtocol<T> {
    public int getProtocolVersion();

    public void write( T data, BitOutputStream out ) throws IOException;

    public T read( BitInputStream in ) throws IOException;
}
