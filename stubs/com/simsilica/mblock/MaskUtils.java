// Stand-in for mblock's MaskUtils: splits a raw cell value; the low 16 bits are the block type, the
// bits above carry tags (CellGenType uses bits 16..19).
package com.simsilica.mblock;

public final class MaskUtils {
    public static final int TYPE_MASK = 0xFFFF;

    private MaskUtils() {
    }

    public static int getType( int rawCell ) {
        return rawCell & TYPE_MASK;
    }
}
