/*
 * ES component describing a claim as an integer box in a realm, with optional depth and height
 * values. The constructor reorders the corners so min holds the smaller coordinate on each axis.
 * Containment and overlap tests use only x and z and are inclusive at both ends. Edits return new
 * instances rather than changing this one.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A claim area in a realm.
 *
 */
public class ClaimArea implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ClaimArea.class);

    private Vec3i min;
    private Vec3i max;
    private short depth;
    private short height;

    private ClaimArea() {
    }

    public ClaimArea( Vec3i min, Vec3i max ) {
        // Depth and height default to -1.
        this(min, max, (short)-1, (short)-1);
    }

    public ClaimArea( Vec3i min, Vec3i max, short depth, short height ) {
        // Example: min (5,0,2) and max (1,3,8) become min (1,0,2) and max (5,3,8).
        this.min = new Vec3i( Math.min(min.x, max.x), Math.min(min.y, max.y), Math.min(min.z, max.z) );
        this.max = new Vec3i( Math.max(min.x, max.x), Math.max(min.y, max.y), Math.max(min.z, max.z) );
        this.depth = depth;
        this.height = height;
    }

    public ClaimArea changeBounds( Vec3i min, Vec3i max ) {
        return new ClaimArea(min, max, depth, height);
    }

    /**
     * Any x or z of min or max equal to the matching coordinate of from is replaced by the value
     * from to, and y is kept. For example, min (0,0,0), max (10,0,10), from (10,0,0) and to
     * (15,0,-5) give min (0,0,-5) and max (15,0,10). The constructor then reorders the corners if
     * the move crossed the opposite side.
     */
    public ClaimArea moveCorner( Vec3i from, Vec3i to ) {
        Vec3i newMin = min.clone();
        Vec3i newMax = max.clone();
        if( newMin.x == from.x ) {
            newMin.x = to.x;
        }
        if( newMin.z == from.z ) {
            newMin.z = to.z;
        }
        if( newMax.x == from.x ) {
            newMax.x = to.x;
        }
        if( newMax.z == from.z ) {
            newMax.z = to.z;
        }
        return new ClaimArea(newMin, newMax, depth, height);
    }

    public boolean contains( Vec3i loc ) {
        // The guard skips building the message string when debug logging is off.
        if( log.isDebugEnabled() ) {
            log.debug("contains(" + loc + ") min:" + min + "  max:" + max);
        }
        // The y coordinate is not checked.
        if( loc.x < min.x || loc.z < min.z ) {
            return false;
        }
        if( loc.x > max.x || loc.z > max.z ) {
            return false;
        }
        return true;
    }

    public boolean contains( Vec3d loc ) {
        // Each coordinate is floored, so (4.7, 2, -0.2) is tested as (4, 2, -1).
        return contains(loc.floor());
    }

    public boolean intersects( ClaimArea area ) {
        if( area == null ) {
            return false;
        }
        if( area.max.x < min.x ) {
            return false;
        }
        if( area.max.z < min.z ) {
            return false;
        }
        if( area.min.x > max.x ) {
            return false;
        }
        if( area.min.z > max.z ) {
            return false;
        }
        return true;
    }

    public int getSizeX() {
        // Plain difference of the bounds: a claim from x 0 to 9 reports 9, while contains accepts
        // ten columns.
        return max.x - min.x;
    }

    public int getSizeZ() {
        return max.z - min.z;
    }

    public int getArea() {
        return getSizeX() * getSizeZ();
    }

    public Vec3i getMin() {
        return min;
    }

    public Vec3i getMax() {
        return max;
    }

    public short getDepth() {
        return depth;
    }

    public short getHeight() {
        return height;
    }
 
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("min", min)
                .add("max", max)
                .add("depth", depth)
                .add("height", height)
                .toString();
    }
}
