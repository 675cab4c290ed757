// Stand-in for the world engine's cell generation tags: which generator produced a raw cell.
// The tag lives in bits 16..19 of a raw cell value, beside the 16 bit block type.
package com.simsilica.mworld;

public enum CellGenType {
    Terrain, Flora, Structure;

    public static final int TYPE_BITS_MASK = 0xF0000;

    public int getBits() {
        return (ordinal() + 1) << 16;
    }

    public int apply( int blockType ) {
        return blockType | getBits();
    }

    public static int getTypeBits( int rawType ) {
        return rawType & TYPE_BITS_MASK;
    }
}
