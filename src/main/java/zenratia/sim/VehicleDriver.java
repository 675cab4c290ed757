package zenratia.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractControlDriver;
import com.simsilica.mphys.RigidBody;

import zenratia.es.VehicleInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleDriver extends AbstractControlDriver<EntityId,MBlockShape> {

    static Logger log = LoggerFactory.getLogger(VehicleDriver.class);

    private EntityData ed;
    private EntityId vehicle;

    public VehicleDriver( EntityData ed, EntityId vehicle ) {
        this.ed = ed;
        this.vehicle = vehicle;     
    } 

    @Override
    public void initialize( RigidBody<EntityId,MBlockShape> body ) {
        super.initialize(body);        
        // The vehicle has no gravity; its velocity is fully set each step.
        body.setLinearAcceleration(new Vec3d(0, 0, 0));
    }    

    /**
     * The input is only logged; it does not affect motion.
     */
    public void applyVehicleInput( VehicleInput input ) {
        if( log.isTraceEnabled() ) {
            log.trace("applyInput(" + input + ")");
        }
    }
    
    private double[] angles = new double[3];
  
    /**
     *  Kills any rotation that comes from contact with the ground.
     */
    protected void killVerticalRotation( RigidBody<EntityId,MBlockShape> body ) {
        // Somehow this is needed to keep the capsule shape from
        // rocking over too much.  Either the restitution and/or
        // the damping are off.  All of these physics bits need a lot of
        // tuning.
        body.orientation.toAngles(angles);
        if( angles[0] != 0 || angles[2] != 0 ) {
            angles[0] = 0;
            angles[2] = 0;
            body.orientation.fromAngles(angles);
        }
        Vec3d rot = body.getRotationalVelocity();
        if( rot.x != 0 || rot.z != 0 ) {
            rot.x = 0;
            rot.z = 0;
            body.setRotationalVelocity(rot);
        }
    }
 
    /**
     * Each step the vehicle moves at 1 unit per second along its local +X axis, after pitch and
     * roll are cleared so that axis stays level.
     */
    public void update( long frameTime, double step ) {

        killVerticalRotation(getBody());        
        Vec3d dir = getBody().orientation.mult(new Vec3d(1, 0, 0));
        getBody().setLinearVelocity(dir);
    }
}
