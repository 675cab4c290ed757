// Stand-in for the world engine's leaf: a 32x32x32 block of raw cell values (block type plus
// CellGenType bits) with a light value per cell. Arrays are only allocated once something
// non-default is written, so empty sky and uniform light cost nothing.
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;
import com.simsilica.mblock.MaskUtils;
import java.util.Arrays;

public class LeafData {
    public static final int SIZE = 32;

    private int[] cells;      // null while every cell is 0
    private byte[] light;     // null while every cell has baseLight
    private int baseLight;
    private int solid;        // cells whose block type is not 0

    private static int index( int x, int y, int z ) {
        return (y * SIZE + z) * SIZE + x;
    }

    public int getCell( int x, int y, int z ) {
        return cells == null ? 0 : cells[index(x, y, z)];
    }

    public void setCell( int x, int y, int z, int value ) {
        int i = index(x, y, z);
        if( cells == null ) {
            if( value == 0 ) {
                return;
            }
            cells = new int[SIZE * SIZE * SIZE];
        }
        solid += (MaskUtils.getType(value) != 0 ? 1 : 0) - (MaskUtils.getType(cells[i]) != 0 ? 1 : 0);
        cells[i] = value;
    }

    /**
     *  The leaf's mask: true when no cell holds a solid block type.
     */
    public boolean isEmpty() {
        return solid == 0;
    }

    public int getSolidCount() {
        return solid;
    }

    /**
     *  Recounts the solid cells and drops the cell array when every raw value is 0.
     *  Returns the solid count.
     */
    public int updateMask() {
        solid = 0;
        boolean any = false;
        if( cells != null ) {
            for( int v : cells ) {
                any |= v != 0;
                if( MaskUtils.getType(v) != 0 ) {
                    solid++;
                }
            }
            if( !any ) {
                cells = null;
            }
        }
        return solid;
    }

    public int getLight( int x, int y, int z ) {
        return light == null ? baseLight : light[index(x, y, z)];
    }

    public void setLight( int x, int y, int z, int value ) {
        if( light == null ) {
            if( value == baseLight ) {
                return;
            }
            light = new byte[SIZE * SIZE * SIZE];
            Arrays.fill(light, (byte)baseLight);
        }
        light[index(x, y, z)] = (byte)value;
    }

    /**
     *  Sets every cell's light to the same value.
     */
    public void fillLight( int value ) {
        light = null;
        baseLight = value;
    }

    /**
     *  Returns the light every cell shares, or -1 when the cells differ.
     */
    public int getUniformLight() {
        return light == null ? baseLight : -1;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("solid", solid).add("uniformLight", getUniformLight()).toString();
    }
}
