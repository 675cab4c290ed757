/*
 * Stores an object's size as one long and supplies the static fixed-point packing that
 * ContainerVolume also uses. Each axis is scaled by 100 and rounded to an unsigned 16-bit value,
 * and the three values are laid into bits 32–47, 16–31 and 0–15 of a long; unpack reverses this.
 * Equality compares the packed long, so sizes that round alike are equal.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Describes the size of an object, stored as packed fixed-point values.
 *
 */
public class ObjectVolume implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ObjectVolume.class);

    private static final double BLOCK_DIV = 100.0;

    private long packedSize;

    public ObjectVolume() {
    }

    public ObjectVolume( Vec3d size ) {
        this.packedSize = pack(size);
    }

    public Vec3d getSize() {
        return unpack(packedSize);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ObjectVolume other = (ObjectVolume)o;
        return other.packedSize == packedSize;
    }

    @Override
    public int hashCode() {
        return Objects.hash(packedSize);
    }

    public static short toFixed( double val ) {
        if( val < 0 ) {
            throw new UnsupportedOperationException("Negative values not supported:" + val);
        }

        // Round instead of truncate
        long fp = Math.round(val * BLOCK_DIV);
        // The limit is 65535 hundredths, so the largest value accepted is 655.35; an input of
        // 655.356 rounds to 65536 and throws.
        if( fp > 0xffff ) {
            throw new IllegalArgumentException("Value exceeds max range:" + val);
        }

        // Values above Short.MAX_VALUE come out negative in the short
        return (short)fp;
    }

    public static double fromFixed( short val ) {
        // Masking reads the short as unsigned: 400.0 is stored as 40000, held in the short as
        // -25536, and comes back as 40000 / 100 = 400.0.
        return (val & 0xffff) / BLOCK_DIV;
    }

    public static long pack3( short x, short y, short z ) {
        // Masking to 16 bits keeps a negative short from sign-extending into the other fields.
        long lx = x & 0xffff;
        long ly = y & 0xffff;
        long lz = z & 0xffff;

        // For a size of (1.5, 2.0, 0.25) the parts are 150, 200 and 25, giving (150 << 32) | (200
        // << 16) | 25.
        long result = (lx << 32) | (ly << 16) | lz;
        return result;
    }

    public static int pack2( short y, short z ) {
        int result = (y << 16) | z;
        return result;
    }

    public static short unpackX( long val ) {

        val = val >> 32;
        return (short)(val & 0xffff);
    }

    public static short unpackY( long val ) {
        val = val >> 16;
        return (short)(val & 0xffff);
    }

    public static short unpackZ( long val ) {
        return (short)(val & 0xffff);
    }

    public static long pack( Vec3d v ) {
        return pack3(toFixed(v.x),
                     toFixed(v.y),
                     toFixed(v.z));
    }

    public static Vec3d unpack( long val ) {
        short x = unpackX(val);
        short y = unpackY(val);
        short z = unpackZ(val);
        Vec3d result = new Vec3d(fromFixed(x), fromFixed(y), fromFixed(z));
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("size", getSize())
                .toString();
    } 
}
