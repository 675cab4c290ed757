// Stand-in for the world engine's column: a 32x32 column of stacked leafs (block cells and
// light) and fluid leafs. Coordinates are column-local: x/z 0..31, y 0..height-1.
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;

public class ColumnData {
    private final ColumnId id;
    private final LeafData[] leafs;
    private final FluidData[] fluid;

    public ColumnData( ColumnId id, int leafCount ) {
        this.id = id;
        this.leafs = new LeafData[leafCount];
        this.fluid = new FluidData[leafCount];
        for( int i = 0; i < leafCount; i++ ) {
            leafs[i] = new LeafData();
            fluid[i] = new FluidData();
        }
    }

    public ColumnId getColumnId() {
        return id;
    }

    public LeafData[] getLeafs() {
        return leafs;
    }

    public FluidData[] getFluid() {
        return fluid;
    }

    public int getHeight() {
        return leafs.length * LeafData.SIZE;
    }

    public LeafData getLeafData( int y ) {
        return leafs[y / LeafData.SIZE];
    }

    public FluidData getFluidData( int y ) {
        return fluid[y / LeafData.SIZE];
    }

    public int getCell( int x, int y, int z ) {
        return getLeafData(y).getCell(x, y % LeafData.SIZE, z);
    }

    public void setCell( int x, int y, int z, int value ) {
        getLeafData(y).setCell(x, y % LeafData.SIZE, z, value);
    }

    public int getLight( int x, int y, int z ) {
        return getLeafData(y).getLight(x, y % LeafData.SIZE, z);
    }

    public void setLight( int x, int y, int z, int value ) {
        getLeafData(y).setLight(x, y % LeafData.SIZE, z, value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("leafs", leafs.length).toString();
    }
}
