/*
 * Holds one tick of vehicle control input with the same shape as player movement input: a move
 * vector, a facing rotation and flag bits in which JUMP is bit 0. It is not persistent. equals
 * checks flags first, then compares move and facing null-safely, and hashCode covers the same
 * three fields.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleInput implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(VehicleInput.class);
    
    public static final byte NONE = 0;
    public static final byte JUMP = 1;
    
    private Vec3d move;
    private Quatd facing;
    private byte flags;

    /**
     * Other classes cannot call this, so outside code builds instances only through the
     * three-argument constructor.
     */
    private VehicleInput() {
    }
    
    public VehicleInput( Vec3d move, Quatd facing, byte flags ) {
        this.move = move;
        this.facing = facing;
        this.flags = flags;
    }
    
    public Vec3d getMove() {
        return move;
    }

    public Quatd getFacing() {
        return facing;
    }

    public byte getFlags() {
        return flags;
    }

    /**
     * True whenever bit 0 is set, whatever the other bits hold; for example, flags of 3 return
     * true.
     */
    public boolean isJumping() {
        return (flags & JUMP) != 0;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        VehicleInput other = (VehicleInput)o;
        if( other.flags != flags ) {
            return false;
        }
        if( !Objects.equals(other.move, move) ) {
            return false;
        }
        if( !Objects.equals(other.facing, facing) ) {
            return false;
        }
        return true;        
    }

    @Override
    public int hashCode() {
        return Objects.hash(move, facing, flags);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("move", move)
                .add("facing", facing)
                .add("flags", Integer.toBinaryString(flags))
                .toString();
    } 
}
