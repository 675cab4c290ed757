/*
 * Stores a container's size and offset as two packed longs, using ObjectVolume's fixed-point
 * packing, and unpacks them into new Vec3d values on each read. Equality and hashing work on the
 * packed longs, so two volumes match whenever both vectors round to the same hundredths.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerVolume implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ContainerVolume.class);

    private long packedSize;
    private long packedOffset;

    public ContainerVolume() {
    }

    /**
     * Each axis must lie between 0 and 655.35 or ObjectVolume.toFixed throws, so a negative offset
     * is rejected here. Values such as 1.004 and 1.0 pack to the same number.
     */
    public ContainerVolume( Vec3d size, Vec3d offset ) {
        this.packedSize = ObjectVolume.pack(size);
        this.packedOffset = ObjectVolume.pack(offset);
    }
    
    public Vec3d getSize() {
        return ObjectVolume.unpack(packedSize);
    }
    
    public Vec3d getOffset() {
        return ObjectVolume.unpack(packedOffset);
    } 
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ContainerVolume other = (ContainerVolume)o;
        if( other.packedOffset != packedOffset ) {
            return false;
        }
        if( other.packedSize != packedSize ) {
            return false;
        }

        return true;        
    }

    @Override
    public int hashCode() {
        return Objects.hash(packedSize, packedOffset);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("size", getSize())
                .add("offset", getOffset())
                .toString();
    } 
}
