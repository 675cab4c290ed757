// Stand-in for the world engine's tree layer protocol: the layer version, a table of tree
// type names, then each tree's position, size and type index.
package com.simsilica.mworld.tile.tree;

import com.simsilica.mworld.DataVersion;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.LayerDb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeLayerProtocol implements LayerDb.Protocol<TreeLayer> {
    static Logger log = LoggerFactory.getLogger(TreeLayerProtocol.class);

    private final TreeTypeIndex types;

    public TreeLayerProtocol() {
        this(TreeTypeIndex.getInstance());
    }

    public TreeLayerProtocol( TreeTypeIndex types ) {
        this.types = types;
    }

    public void write( TreeLayer layer, DataOutputStream out ) throws IOException {
        List<Tree> trees = layer.getTrees();
        List<String> names = new ArrayList<>();
        for( Tree t : trees ) {
            if( !names.contains(t.type.getName()) ) {
                names.add(t.type.getName());
            }
        }
        out.writeInt(layer.getVersion().getVersion());
        out.writeShort(names.size());
        for( String name : names ) {
            out.writeUTF(name);
        }
        out.writeInt(trees.size());
        for( Tree t : trees ) {
            out.writeShort(t.x);
            out.writeShort(t.y);
            out.writeShort(t.z);
            out.writeByte(t.height);
            out.writeByte(t.radius);
            out.writeShort(names.indexOf(t.type.getName()));
        }
    }

    public TreeLayer read( TileId tileId, DataInputStream in ) throws IOException {
        int version = in.readInt();
        TreeLayer layer = new TreeLayer(tileId, new DataVersion(version, version));
        TreeType[] byIndex = new TreeType[in.readShort()];
        for( int i = 0; i < byIndex.length; i++ ) {
            String name = in.readUTF();
            byIndex[i] = types.getType(name);
            if( byIndex[i] == null ) {
                log.warn("Unknown tree type:" + name + " in tile:" + tileId);
            }
        }
        int count = in.readInt();
        for( int i = 0; i < count; i++ ) {
            Tree t = new Tree(in.readShort(), in.readShort(), in.readShort(), in.readByte(), in.readByte(),
                              byIndex[in.readShort()]);
            if( t.type != null ) {
                layer.trees.add(t);
            }
        }
        return layer;
    }
}
