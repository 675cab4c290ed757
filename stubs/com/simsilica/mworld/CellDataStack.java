// Stand-in for the world engine's leaf stack: addresses a column's leafs as one tall cell
// array, y running across the leafs. Writes above or below the stack are dropped.
package com.simsilica.mworld;

public class CellDataStack {
    private final int leafSize;
    private final LeafData[] leafs;

    public CellDataStack( int leafSize, LeafData[] leafs ) {
        this.leafSize = leafSize;
        this.leafs = leafs;
    }

    public int getCell( int x, int y, int z ) {
        if( y < 0 || y >= leafs.length * leafSize ) {
            return 0;
        }
        return leafs[y / leafSize].getCell(x, y % leafSize, z);
    }

    public void setCell( int x, int y, int z, int value ) {
        if( y < 0 || y >= leafs.length * leafSize ) {
            return;
        }
        leafs[y / leafSize].setCell(x, y % leafSize, z, value);
    }
}
