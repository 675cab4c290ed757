// Stand-in for mblock's BlockName: a block type's name, a material base plus a shape ("stone", "cube").
package com.simsilica.mblock;

import java.util.Objects;

import com.google.common.base.MoreObjects;

public class BlockName {
    private String base;
    private String shape;

    protected BlockName() {
    }

    public BlockName( String base, String shape ) {
        this.base = Objects.requireNonNull(base, "base");
        this.shape = Objects.requireNonNull(shape, "shape");
    }

    public String getBase() {
        return base;
    }

    public String getShape() {
        return shape;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof BlockName) ) {
            return false;
        }
        BlockName other = (BlockName)o;
        return base.equals(other.base) && shape.equals(other.shape);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, shape);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("base", base).add("shape", shape).toString();
    }
}
