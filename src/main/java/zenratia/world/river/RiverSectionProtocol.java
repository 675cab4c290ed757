/*
 * Serializes a river section as a fixed-width bit record and rebuilds it from one. write emits an
 * 8-bit version, then the start and end coordinates, then depth, influence and radius, each at the
 * width set by the constants. read consumes the same fields in the same order. The two methods
 * share only the version field and these constants, so any change to field order or width must be
 * made in both.
 */
package zenratia.world.river;

import com.simsilica.ethereal.io.BitInputStream;
import com.simsilica.ethereal.io.BitOutputStream;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.io.ObjectProtocol;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RiverSectionProtocol implements ObjectProtocol<RiverSection> {

    static Logger log = LoggerFactory.getLogger(RiverSectionProtocol.class);

    /**
     * One record is 8 + 2*(32+10+32) + 6+7+6 = 175 bits. Only y is narrowed to 10 bits; x and z
     * keep a full int.
     */
    public static final int X_BITS = 32;
    public static final int Y_BITS = 10;
    public static final int Z_BITS = 32;
    public static final int DEPTH_BITS = 6;
    public static final int INFLUENCE_BITS = 7;
    public static final int RADIUS_BITS = 6;
    
    private int version = 0;
 
    public RiverSectionProtocol() {
    } 

    public int getProtocolVersion() {
        return version;
    }
    
    public void write( RiverSection data, BitOutputStream out ) throws IOException {                                                    
        // read skips these 8 bits without checking them.
        out.writeBits( version, 8 );
 
        Vec3i start = data.getStart();
        Vec3i end = data.getEnd();
        
        out.writeBits( start.x, X_BITS );
        out.writeBits( start.y, Y_BITS );
        out.writeBits( start.z, Z_BITS );
        
        out.writeBits( end.x, X_BITS );
        out.writeBits( end.y, Y_BITS );
        out.writeBits( end.z, Z_BITS );
        
        out.writeBits( data.getDepth(), DEPTH_BITS );
        out.writeBits( data.getInfluence(), INFLUENCE_BITS );
        out.writeBits( data.getRadius(), RADIUS_BITS );
         
    }
    
    public RiverSection read( BitInputStream in ) throws IOException {
 
        // Protocol version, currently unused
        in.readBits( 8 );
        
        int x, y, z;
        
        x = in.readBits( X_BITS );
        y = in.readBits( Y_BITS );
        z = in.readBits( Z_BITS );
        Vec3i start = new Vec3i(x, y, z);
        
        x = in.readBits( X_BITS );
        y = in.readBits( Y_BITS );
        z = in.readBits( Z_BITS );
        Vec3i end = new Vec3i(x, y, z);
        
        int depth = in.readBits( DEPTH_BITS );
        int influence = in.readBits( INFLUENCE_BITS );
        int radius = in.readBits( RADIUS_BITS );
        
        // Depth, influence and radius are passed in the same order that write reads them from the
        // section's getters.
        return new RiverSection( start, end, depth, influence, radius );
    }               
}
