package zenratia.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.world.WorldManager;
import zenratia.world.WorldTime;
import zenratia.world.WorldTimeSource;
import zenratia.world.es.WorldAge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the WorldTimeSource and maintains the actual
 *  WorldAge entity for persistence.
 */
public class WorldTimeService extends AbstractGameSystem implements WorldTimeSource {

    static Logger log = LoggerFactory.getLogger(WorldTimeService.class);
 
    /**
     * Sim-wide age is stored on this fixed id, apart from the world entity.
     */
    private static final EntityId SIM_ID = new EntityId(-1L);
    
    private EntityData ed;
    private EntityId worldEntity;

    private WorldTime worldTime = new WorldTime();
    private long nextTime = 0;
    
    private long updateInterval = 1000000000L;
        
    public long getSimTime() {
        return worldTime.getRealTimeNanos();
    }
 
    public double getGameTime() {
        return worldTime.getGameTime();
    }
    
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        WorldManager wm = getSystem(WorldManager.class, true);
        this.worldEntity = wm.getWorldEntity();
        
        // For now, we are going to trust the system time since
        // we are synchronized with real time.
        
        // We can initialize the time if it is saved
        WorldAge age = ed.getComponent(SIM_ID, WorldAge.class);
        if( age != null ) {
            log.info("initializing start time to:" + age.getAge());
            getManager().getStepTime().setCurrentTime(age.getAge());
        }
        
        // We need a base offset from the world age entity
        age = ed.getComponent(worldEntity, WorldAge.class);
        if( age != null ) {  
            log.info("Setting base offset to:" + age.getAge());
            worldTime.setBaseOffset(age.getAge());
        } else {
            log.warn("No base offset for world entity:" + worldEntity);
        }
    }
    
    protected void terminate() {
    }
    
    @Override
    public void start() {
    }

    @Override
    public void update( SimTime time ) {       
    
        long rawTime = time.getTime();
        
        // Immediate update to keep time smooth            
        worldTime.setRealTimeNanos(rawTime);
        
        // Periodically persist the current age
        if( rawTime > nextTime ) {
            WorldAge age = new WorldAge(rawTime);
            ed.setComponent(SIM_ID, age);
            nextTime = rawTime + updateInterval; 
        }
    }

    @Override
    public void stop() {
    }

}
