// Stand-in for mblock's FluidType: a fluid type id (0 = no fluid) and its name, as registered in FluidTypeIndex.
package com.simsilica.mblock;

import com.google.common.base.MoreObjects;

public class FluidType {
    private final int id;
    private final FluidName name;

    public FluidType( int id, FluidName name ) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public FluidName getName() {
        return name;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("id", id).add("name", name).toString();
    }
}
