// Stand-in for the world engine's block data id: an int key of a registered BlockData.
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;

public final class BlockDataId {
    private final int id;

    public BlockDataId( int id ) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof BlockDataId && ((BlockDataId)o).id == id;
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
