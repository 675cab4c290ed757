// Stand-in for the world engine's point cloud point type: a small id for how a far point
// renders.
package com.simsilica.mworld.tile.pc;

import com.google.common.base.MoreObjects;

public final class PointType {
    private final byte id;

    public PointType( byte id ) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof PointType && ((PointType)o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).toString();
    }
}
