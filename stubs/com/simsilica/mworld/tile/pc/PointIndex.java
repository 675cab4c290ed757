// Stand-in for the world engine's point index: the point type and value a cell shows as in
// the point cloud (a null type means no visible point).
package com.simsilica.mworld.tile.pc;

import com.google.common.base.MoreObjects;

public class PointIndex {
    private PointType type;
    private byte value;

    public PointIndex() {
    }

    public PointIndex( PointType type, byte value ) {
        set(type, value);
    }

    public void set( PointType type, byte value ) {
        this.type = type;
        this.value = value;
    }

    public PointType getType() {
        return type;
    }

    public byte getValue() {
        return value;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", type).add("value", value).toString();
    }
}
