// Stand-in for the world engine's tree: a tree of some type standing at tile-local x/z on
// ground level y, with its height and crown radius.
package com.simsilica.mworld.tile.tree;

import com.google.common.base.MoreObjects;

public class Tree {
    public short x;
    public short y;
    public short z;
    public byte height;
    public byte radius;
    public TreeType type;

    public Tree( short x, short y, short z, byte height, byte radius, TreeType type ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.height = height;
        this.radius = radius;
        this.type = type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("x", x).add("y", y).add("z", z).add("height", height)
                .add("radius", radius).add("type", type == null ? null : type.getName()).toString();
    }
}
