// Stand-in for mblock's FluidName: the name of a fluid type ("water").
package com.simsilica.mblock;

import java.util.Objects;

import com.google.common.base.MoreObjects;

public class FluidName {
    private String name;

    protected FluidName() {
    }

    public FluidName( String name ) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof FluidName && name.equals(((FluidName)o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("name", name).toString();
    }
}
