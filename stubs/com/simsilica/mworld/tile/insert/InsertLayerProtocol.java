// Stand-in for the world engine's insert layer protocol: the layer version and every insert's
// fields in order.
package com.simsilica.mworld.tile.insert;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockDataId;
import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.LayerDb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class InsertLayerProtocol implements LayerDb.Protocol<InsertLayer> {

    public InsertLayerProtocol() {
    }

    public void write( InsertLayer layer, DataOutputStream out ) throws IOException {
        List<BlockInsert> inserts = layer.getInserts();
        out.writeInt(layer.getVersion().getVersion());
        out.writeInt(inserts.size());
        for( BlockInsert b : inserts ) {
            out.writeInt(b.getLocation().x);
            out.writeInt(b.getLocation().y);
            out.writeInt(b.getLocation().z);
            out.writeInt(b.getBlockDataId().getId());
            out.writeInt(b.getCarveFlags());
            out.writeInt(b.getSizeX());
            out.writeInt(b.getSizeY());
            out.writeInt(b.getSizeZ());
            out.writeBoolean(b.isAboveGround());
            out.writeInt(b.getGroundLevel());
            out.writeLong(b.getSourceId());
        }
    }

    public InsertLayer read( TileId tileId, DataInputStream in ) throws IOException {
        int version = in.readInt();
        InsertLayer layer = new InsertLayer(tileId, new DataVersion(version, version));
        int count = in.readInt();
        for( int i = 0; i < count; i++ ) {
            Vec3i loc = new Vec3i(in.readInt(), in.readInt(), in.readInt());
            layer.inserts.add(new BlockInsert(loc, new BlockDataId(in.readInt()), in.readInt(), in.readInt(),
                                              in.readInt(), in.readInt(), in.readBoolean(), in.readInt(),
                                              in.readLong()));
        }
        return layer;
    }
}
