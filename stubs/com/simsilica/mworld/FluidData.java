// Stand-in for the world engine's fluid leaf: 32x32x32 fluid values (type and level, see
// FluidUtils), allocated on the first non-zero write.
package com.simsilica.mworld;

public class FluidData {
    public static final int SIZE = LeafData.SIZE;

    private int[] cells;

    public int getCell( int x, int y, int z ) {
        return cells == null ? 0 : cells[(y * SIZE + z) * SIZE + x];
    }

    public void setCell( int x, int y, int z, int value ) {
        if( cells == null ) {
            if( value == 0 ) {
                return;
            }
            cells = new int[SIZE * SIZE * SIZE];
        }
        cells[(y * SIZE + z) * SIZE + x] = value;
    }

    public boolean isEmpty() {
        if( cells != null ) {
            for( int v : cells ) {
                if( v != 0 ) {
                    return false;
                }
            }
        }
        return true;
    }
}
