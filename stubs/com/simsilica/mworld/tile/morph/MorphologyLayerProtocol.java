// Stand-in for the world engine's morphology layer protocol: writes a layer's version and
// each morphology behind a type tag through the ObjectProtocol registered for its class.
package com.simsilica.mworld.tile.morph;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.io.ObjectProtocol;
import com.simsilica.mworld.tile.LayerDb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MorphologyLayerProtocol implements LayerDb.Protocol<MorphologyLayer> {
    private final List<Class<?>> types = new ArrayList<>();
    private final List<ObjectProtocol<?>> protocols = new ArrayList<>();

    public MorphologyLayerProtocol() {
    }

    public synchronized <T> void registerProtocol( Class<T> type, ObjectProtocol<T> protocol ) {
        types.add(type);
        protocols.add(protocol);
    }

    @SuppressWarnings("unchecked")
    public synchronized void write( MorphologyLayer layer, DataOutputStream out ) throws IOException {
        List<AbstractMorphology> morphs = layer.getMorphologies();
        out.writeInt(layer.getVersion().getVersion());
        out.writeInt(types.size());
        for( Class<?> type : types ) {
            out.writeUTF(type.getName());
        }
        out.writeInt(morphs.size());
        BitOutputStream bits = new BitOutputStream(out);
        for( AbstractMorphology m : morphs ) {
            int tag = types.indexOf(m.getClass());
            if( tag < 0 ) {
                throw new IllegalArgumentException("No protocol registered for:" + m.getClass());
            }
            bits.writeBits(tag, 8);
            ((ObjectProtocol<Object>)protocols.get(tag)).write(m, bits);
        }
        bits.flush();
    }

    public synchronized MorphologyLayer read( TileId tileId, DataInputStream in ) throws IOException {
        int version = in.readInt();
        ObjectProtocol<?>[] byTag = new ObjectProtocol<?>[in.readInt()];
        for( int i = 0; i < byTag.length; i++ ) {
            String name = in.readUTF();
            for( int j = 0; j < types.size(); j++ ) {
                if( types.get(j).getName().equals(name) ) {
                    byTag[i] = protocols.get(j);
                }
            }
        }
        int count = in.readInt();
        BitInputStream bits = new BitInputStream(in);
        List<AbstractMorphology> morphs = new ArrayList<>();
        for( int i = 0; i < count; i++ ) {
            int tag = bits.readBits(8);
            if( byTag[tag] == null ) {
                throw new IOException("No protocol registered for stored tag:" + tag);
            }
            morphs.add((AbstractMorphology)byTag[tag].read(bits));
        }
        MorphologyLayer layer = new MorphologyLayer(tileId, new DataVersion(version, version));
        layer.morphs.addAll(morphs);
        return layer;
    }
}
