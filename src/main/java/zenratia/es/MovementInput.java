/*
 * Carries one tick of player input: a move vector, a facing rotation and a byte of flag bits, of
 * which only JUMP is defined and tested. It is not a persistent component, and equals and hashCode
 * cover all three fields.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

/**
 *  Captures the player input.
 *
 */
public class MovementInput implements EntityComponent {
    
    public static final byte NONE = 0;
    public static final byte JUMP = 1;
    
    private Vec3d move;
    private Quatd facing;
    private byte flags;

    private MovementInput() {
    }
    
    /**
     * The move and facing references are stored as given, not copied, so changing those objects
     * later also changes this component.
     */
    public MovementInput( Vec3d move, Quatd facing, byte flags ) {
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
     * Tests bit 0 alone, so other flag bits set alongside JUMP still leave the result true.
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
        MovementInput other = (MovementInput)o;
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
        // Flags print in binary with leading zeros dropped, so JUMP shows as 1; a negative flags
        // byte widens to a 32-bit string.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("move", move)
                .add("facing", facing)
                .add("flags", Integer.toBinaryString(flags))
                .toString();
    } 
}
