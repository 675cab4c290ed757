/*
 * Packs a terrain cell's type into one byte and provides static helpers to read and replace its
 * fields. The low three bits hold a base material, bits 3–4 a foliage level, bits 5–6 a wetness
 * level, and the top bit a frozen flag.
 */
package zenratia.world;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerrainTypes {
    static Logger log = LoggerFactory.getLogger(TerrainTypes.class);

    /**
     * The eight base types fill every value of the low three bits, so getBaseType always yields
     * one of them.
     */
    public static final byte TYPE_SAND    = 0x00;
    public static final byte TYPE_DIRT    = 0x01;
    public static final byte TYPE_STONE1  = 0x02;
    public static final byte TYPE_STONE2  = 0x03;
    public static final byte TYPE_STONE3  = 0x04;
    public static final byte TYPE_STONE4  = 0x05;
    public static final byte TYPE_STONE5  = 0x06;
    public static final byte TYPE_ICE     = 0x07;

    public static final byte FOLIAGE0     = 0x00;
    public static final byte FOLIAGE1     = 0x08;
    public static final byte FOLIAGE2     = 0x10;
    public static final byte FOLIAGE3     = 0x18;

    public static final byte WET0         = 0x00;
    public static final byte WET1         = 0x20;
    public static final byte WET2         = 0x40;
    public static final byte WET3         = 0x60;

    public static final byte FROZEN       = (byte)0x80;

    public static int getBaseType( int type ) {
        return type & 0x07;
    }

    public static int getFoliageLevel( int type ) {
        // Masks bits 3–4 and shifts them down, giving 0–3; for example, 0x39 gives (0x39 & 0x18)
        // >> 3 = 3.
        return ((type & 0x18) >> 3);
    }

    public static byte setFoliageLevel( byte type, int level ) {
        // Only the foliage bits are cleared, so base type, wetness and frozen survive; level is
        // masked to 0–3, so a level of 5 stores as 1.
        type &= ~0x18;
        type |= ((level & 0x03) << 3);
        return type;
    }

    public static int getWetnessLevel( int type ) {
        return ((type & 0x60) >> 5);
    }

    public static byte setWetnessLevel( byte type, int level ) {
        type &= ~0x60;
        type |= ((level & 0x03) << 5);
        return type;
    }

    public static boolean isFrozen( int type ) {
        // Tests every bit above the low seven, so a byte 0x80 widened to int (-128) still reads as
        // frozen.
        return ( type & ~0x7F ) != 0;
    }

}
