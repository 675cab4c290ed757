// Stand-in for mblock's FluidUtils: a fluid cell value packs the fluid type (bits 0..7, 0 = none)
// and its level (bits 8..11, 8 = full).
package com.simsilica.mblock;

public final class FluidUtils {
    private FluidUtils() {
    }

    public static int getType( int fluidValue ) {
        return fluidValue & 0xFF;
    }

    public static int getLevel( int fluidValue ) {
        return (fluidValue >> 8) & 0xF;
    }

    public static int setLevel( int fluidValue, int level ) {
        return (fluidValue & ~0xF00) | ((level & 0xF) << 8);
    }
}
