package zenratia.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

import java.util.Iterator;

/**
 *  Defines the interface of objects that provide an
 *  interface for activation of props and monsters.
 *
 */
public interface Activator {

    /**
     * Returns the internal id of the user associated with this Activator.
     */
    public EntityId getId();

    /**
     *  Returns the world coordinate of the user's eye position.
     */
    public Vec3d getEyePos();

    /**
     *  Returns the world coordinate of the user's position.
     */
    public Vec3d getPos();

    /**
     *  Returns a normalized look direction vector. This is basically
     *  the orientation applied to a vector pointing down -Z.
     */ 
    public Vec3d getLookDir();

    /**
     *  Returns a normalized direction vector. This is basically
     *  the orientation applied to a vector pointing up Y.
     */ 
    public Vec3d getDir();

    /**
     *  Returns the quaternion orientation of the player's 'looking' direction
     *  which may be different from the body direction.
     */
    public Quatd getLookOrientation();

    /**
     *  Returns the quaternion orientation of the player's body
     */ 
    public Quatd getOrientation();

    /**
     * Block intersections along a ray and distance chosen by the implementation.
     */
    public Iterator<BlockIterator.Intersection> pick();

    /**
     * Block intersections along the given ray, limited to the given distance.
     */
    public Iterator<BlockIterator.Intersection> pick( Rayd ray, double dist );

    /**
     *  Returns the entity component attached to this user's
     *  entity for the given component type.  If no entity
     *  is currently mapped to this user then just null is
     *  returned.
     */
    public <T extends EntityComponent> T getAt( Class<T> type );
    
    /**
     * Reads an arbitrary property; the caller must know the stored type.
     */
    public Object getProperty(String key);
    
    /**
     * Used for setting arbitrary properties
     */
    public void setProperty(String key, Object value);
}
