// Stand-in for the world engine's tree atlas cell: an image atlas name and the cell index
// that pictures a tree type far away.
package com.simsilica.mworld.tile.tree;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Objects;

public class AtlasCell implements Serializable {
    static final long serialVersionUID = 1;

    private final String atlasName;
    private final int index;

    public AtlasCell( String atlasName, int index ) {
        this.atlasName = atlasName;
        this.index = index;
    }

    public String getAtlasName() {
        return atlasName;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof AtlasCell) ) {
            return false;
        }
        AtlasCell other = (AtlasCell)o;
        return other.index == index && Objects.equals(other.atlasName, atlasName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(atlasName, index);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("atlasName", atlasName).add("index", index).toString();
    }
}
