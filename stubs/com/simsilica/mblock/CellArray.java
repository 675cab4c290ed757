// Stand-in for mblock's CellArray: a dense x/y/z box of raw int cell values (block type plus tag
// bits, 0 = empty). Crosses jME RMI, so it keeps a no-arg constructor and plain non-final fields.
package com.simsilica.mblock;

import java.util.Arrays;
import java.util.Objects;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;

public class CellArray {
    private int sizeX;
    private int sizeY;
    private int sizeZ;
    private int[] cells;

    protected CellArray() {
    }

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        if( sizeX < 0 || sizeY < 0 || sizeZ < 0 ) {
            throw new IllegalArgumentException("Bad size:" + sizeX + ", " + sizeY + ", " + sizeZ);
        }
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new int[sizeX * sizeY * sizeZ];
    }

    protected int index( int x, int y, int z ) {
        Objects.checkIndex(x, sizeX);
        Objects.checkIndex(y, sizeY);
        Objects.checkIndex(z, sizeZ);
        return (y * sizeZ + z) * sizeX + x;
    }

    public int getCell( int x, int y, int z ) {
        return cells[index(x, y, z)];
    }

    public void setCell( int x, int y, int z, int value ) {
        cells[index(x, y, z)] = value;
    }

    public Vec3i getSize() {
        return new Vec3i(sizeX, sizeY, sizeZ);
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof CellArray) ) {
            return false;
        }
        CellArray other = (CellArray)o;
        return sizeX == other.sizeX && sizeY == other.sizeY && sizeZ == other.sizeZ
                && Arrays.equals(cells, other.cells);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sizeX, sizeY, sizeZ) * 31 + Arrays.hashCode(cells);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("size", sizeX + "x" + sizeY + "x" + sizeZ).toString();
    }
}
