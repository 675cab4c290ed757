/*
 * Connects MovementInput and VehicleInput components to PlayerDriver and VehicleDriver objects
 * that act as control drivers on the matching rigid bodies. Two EntityContainers track the
 * entities with each input. When a driver is created and its body already exists, the driver is
 * installed and the body woken; bodies initialized later get their driver through a dynamic
 * initializer registered in initialize(). Each update() pushes the latest input components into
 * the drivers. The initializer reads the containers that start() creates and stop() sets to null.
 */
package zenratia.sim;

import com.google.common.base.Function;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.es.MovementInput;
import zenratia.es.VehicleInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Translates MovementInput and VehicleInput components to the 
 *  correct player and vehicle drivers.
 *
 */
public class MovementSystem extends AbstractGameSystem{

    static Logger log = LoggerFactory.getLogger(MovementSystem.class);

    private EntityData ed;
    private MPhysSystem<MBlockShape> physics;
    
    private PlayerContainer players;
    private VehicleContainer vehicles;
    private MovementBodyInitializer initializer = new MovementBodyInitializer();
    private PhysicsSpace<EntityId, MBlockShape> space;
    
    /**
     * Returns null when no body for the id is in the bin index.
     */
    public RigidBody<EntityId, MBlockShape> getBody( EntityId id ) {
        return space.getBinIndex().getRigidBody(id);
    }
    
    /**
     * Both dependencies are fetched as optional and checked explicitly, so a missing system fails
     * here with a descriptive message.
     */
    protected void initialize() {        
        ed = getSystem(EntityData.class);
        if( ed == null ) {
            throw new RuntimeException(getClass().getName() 
                                        + " system requires an EntityData object.");
        }
        
        physics = getSystem(MPhysSystem.class);
        if( physics == null ) {
            throw new RuntimeException(getClass().getName()
                                        + " system requires the MPhysSystem system.");
        }
        this.space = physics.getPhysicsSpace();
        
        // We want to initialize any body that wakes up
        physics.getBodyFactory().addDynamicInitializer(initializer);
    }
 
    protected void terminate() {
    }

    public void start() {
        players = new PlayerContainer(ed);
        vehicles = new VehicleContainer(ed);
        players.start();     
        vehicles.start();
    }
     
    public void update( SimTime tpf ) {
        players.update();
        vehicles.update();
    }
     
    public void stop() {
        players.stop();
        // The containers are set to null after stopping, so update() or the body initializer must
        // not run again before start().
        players = null;
        vehicles.stop();
        vehicles = null;
    }
  
    private class PlayerContainer extends EntityContainer<PlayerDriver> {
        public PlayerContainer( EntityData ed ) {
            super(ed, new Class[]{MovementInput.class});
        }
        
        public PlayerDriver[] getArray() {
            return super.getArray();
        }
        
        /**
         * The driver is created right away; it is only bound to a body here if that body already
         * exists, and otherwise MovementBodyInitializer binds it later.
         */
        protected PlayerDriver addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            PlayerDriver result = new PlayerDriver(ed, e.getId());
            
            // The body may already exist, in which case hook up the driver now
            RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(e.getId());
            log.info("existing body:" + body);
            if( body != null ) {
                body.setControlDriver(result);
                // Woken so that a sleeping body starts running the new driver.
                body.wakeUp(); 
            }               
            // Applies the current MovementInput to the new driver immediately.
            updateObject(result, e);
            return result;
        }
        
        protected void updateObject( PlayerDriver driver, Entity e ) {
            if( log.isTraceEnabled() ) { 
                log.trace("updateObject(" + e + ")");
            }
            MovementInput ms = e.get(MovementInput.class);
            driver.applyMovementInput(ms);
        }
        
        /**
         * Only logs; the body's control driver is left unchanged.
         */
        protected void removeObject( PlayerDriver driver, Entity e ) {
            log.info("removeObject(" + e + ")");            
        }
    }

    private class VehicleContainer extends EntityContainer<VehicleDriver> {
        public VehicleContainer( EntityData ed ) {
            super(ed, new Class[]{VehicleInput.class});
        }
        
        public VehicleDriver[] getArray() {
            return super.getArray();
        }
        
        /**
         * Binds an existing body the same way as the player container.
         */
        protected VehicleDriver addObject( Entity e ) {
            log.info("Vehicles.addObject(" + e + ")");                    
            VehicleDriver result = new VehicleDriver(ed, e.getId());
            
            // The body may already exist, in which case hook up the driver now
            RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(e.getId());
            log.info("Vehicles.existing body:" + body);
            if( body != null ) {
                body.setControlDriver(result);
                body.wakeUp(); 
            }              
            
            return result;
        }
        
        protected void updateObject( VehicleDriver driver, Entity e ) {
            if( log.isTraceEnabled() ) { 
                log.trace("updateObject(" + e + ")");
            }
            // Each container update hands the entity's current VehicleInput to its driver.
            VehicleInput ms = e.get(VehicleInput.class);
            driver.applyVehicleInput(ms);
        }
        
        protected void removeObject( VehicleDriver driver, Entity e ) {
            log.info("Vehicles.removeObject(" + e + ")");            
        }
    }
 
    // Hooks up any existing player or vehicle driver to newly initialized bodies.
    private class MovementBodyInitializer implements Function<RigidBody<EntityId, MBlockShape>, Void> {
 
        /**
         * Looks up drivers by the body's id in both containers; if both exist, the vehicle driver
         * is set last. It returns null as the Void function type requires.
         */
        public Void apply( RigidBody<EntityId, MBlockShape> body ) {
            PlayerDriver driver = players.getObject(body.id);
            log.info("MovementBodyInitializer.apply(" + body + ")  driver:" + driver);
            if( driver != null ) {
                body.setControlDriver(driver);
            }
            VehicleDriver vehicleDriver = vehicles.getObject(body.id);
            log.info("MovementBodyInitializer.apply(" + body + ")  vehicleDriver:" + vehicleDriver);
            if( vehicleDriver != null ) {
                body.setControlDriver(vehicleDriver);
            }        
            return null;
        }
    }
}
