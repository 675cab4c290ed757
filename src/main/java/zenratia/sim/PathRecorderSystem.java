/*
 * Lets an entity's rigid body be recorded and replayed. record() attaches a task that appends the
 * body's pose to a fresh PathBuffer on every update, and play() attaches a task that writes poses
 * from that entity's last buffer back onto the body. taskIndex allows one active task per entity,
 * and starting either mode cancels the previous one. initialize() must run before record() or
 * play(), since it fetches the MovementSystem they query.
 */
package zenratia.sim;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.trans.PositionTransition3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.DynArray;
import com.simsilica.mphys.RigidBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Maintains a collection of player body recorders 
 *  which it can play back on players.
 */
public class PathRecorderSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(PathRecorderSystem.class);

    private MovementSystem movementSystem;
    /**
     * Holds each entity's current task so that a new record() or play() can cancel it.
     */
    private Map<EntityId,TapeTask> taskIndex = new HashMap<EntityId,TapeTask>();
    /**
     * Keeps the latest recording per entity after recording ends, which is what play() replays.
     */
    private Map<EntityId,PathBuffer> bufferIndex = new HashMap<EntityId,PathBuffer>();
    private DynArray<TapeTask> tasks = new DynArray<TapeTask>(TapeTask.class);

    public PathRecorderSystem() {
    }

    public void record( EntityId id ) {
        log.info("record(" + id + ")");

        RigidBody<EntityId,MBlockShape> body = movementSystem.getBody(id);
        if( body == null ) {
            throw new IllegalArgumentException("No rigid body found for:" + id);
        } 

        // Cancelling the old task from both structures keeps two tasks from driving one body at
        // once.
        TapeTask existing = taskIndex.remove(id);
        if( existing != null ) {
            tasks.remove(existing);
        }
        
        // A new recording replaces the entity's previous buffer, so earlier recordings are lost.
        PathBuffer buffer = new PathBuffer();
        RecordTask task = new RecordTask( body, buffer );
        taskIndex.put( id, task );
        bufferIndex.put(id, buffer);
        tasks.add(task);
    }

    public void play( EntityId id ) {
        log.info("play(" + id + ")");

        RigidBody<EntityId,MBlockShape> body = movementSystem.getBody(id);
        if( body == null ) {
            throw new IllegalArgumentException("No rigid body found for:" + id);
        } 

        // The existing task is removed before the buffer check, so a play() that throws still
        // stops the current task.
        TapeTask existing = taskIndex.remove(id);
        if( existing != null ) {
            tasks.remove(existing);
        }
        
        PathBuffer buffer = bufferIndex.get(id);
        if( buffer == null ) {
            throw new IllegalArgumentException("No recorded buffer for:" + id);
        } 

        // If play() follows record() before any update has added a frame, the buffer is empty and
        // this constructor throws.
        PlayTask task = new PlayTask( body, buffer );
        taskIndex.put( id, task );
        bufferIndex.put(id, buffer);
        tasks.add(task);
    }

    /**
     * Returns -1 for an entity with no task. A recording reports its buffer's duration, while a
     * playback reports elapsed playback time.
     */
    public long stop( EntityId id ) {
        log.info("stop(" + id + ")");

        TapeTask task = taskIndex.get(id);
        if( task == null ) {
            return -1;
        }
        tasks.remove(task);
        return task.getDuration();
    }

    protected void initialize() {
        this.movementSystem = getSystem(MovementSystem.class, true);
    }
    
    protected void terminate() {
    }
    
    @Override 
    public void update( SimTime time ) {
        // The raw time is passed through unchanged, because each task subtracts its own start
        // time.
        long frameTime = time.getTime();
        for( TapeTask task : tasks.getArray() ) {        
            // If the task is no longer active then remove it
            if( !task.update(frameTime) ) {            
                log.info("Finished:" + task);
                tasks.remove(task);
                continue;
            }
        }        
    }

    private interface TapeTask {
        public boolean update(long time);
        public long getDuration();
    }

    private class RecordTask implements TapeTask {
        PathBuffer buffer;
        RigidBody<EntityId,MBlockShape> body;
                
        public RecordTask( RigidBody<EntityId,MBlockShape> body, PathBuffer buffer ) {
            this.body = body;
            this.buffer = buffer;
        }

        public long getDuration() {
            return buffer.getDuration();
        }

        public boolean update(long time) {
            // addFrame clones the vectors, so later movement of the body does not alter stored
            // frames.
            buffer.addFrame(time, body.position, body.orientation);
            return true;
        }
    }

    private class PlayTask implements TapeTask {
        PathBuffer buffer;
        RigidBody<EntityId,MBlockShape> body;

        private List<PositionTransition3d> frames = new ArrayList<PositionTransition3d>();

        private PositionTransition3d currentFrame;

        private Long startTime = null; 
        private long currentTime;
        private int currentIndex;
    
        public PlayTask( RigidBody<EntityId,MBlockShape> body, PathBuffer buffer ) {
            this.body = body;
            this.buffer = buffer;
            // Shares the buffer's list, so frames appended after playback starts are still
            // reachable.
            this.frames = buffer.getFrames();
            currentTime = 0;
            currentIndex = 0;
            currentFrame = frames.get(currentIndex);
        } 

        /**
         * currentTime is already relative to startTime, so it is the elapsed playback time.
         */
        public long getDuration() {
            // For example, playback started at 5000 and last advanced at 5800 reports 800.
            return startTime == null ? -1 : currentTime;
        }

        /**
         *  Returns true while the update is still valid, false otherwise.
         */
        public boolean update( long time ) {
            if( !advance(time) ) {            
                return false;
            }
            
            // Overwriting position and orientation and zeroing forces makes the recorded path, not
            // physics, decide where the body goes. Waking the body keeps the physics stepping it.
            body.position.set(currentFrame.getPosition(currentTime, true));
            body.orientation.set(currentFrame.getRotation(currentTime, true));
            body.getForces().set(0, 0, 0);
            body.wakeUp(true);
            return true;
        }

        /**
         * Converts time to playback time, for example startTime 5000 and time 5020 give 20. It
         * returns false only when the forward scan passes the last frame.
         */
        protected boolean advance( long time ) {
            if( startTime == null ) {
                startTime = time;
                time = 0;    
            } else {
                time -= startTime;
            }
     
            // This fast path skips the scan while time stays inside the current frame.
            if( currentFrame.containsTime(time) ) {
                currentTime = time;
                return true;
            }
     
            // Else find the frame when we started
            while( currentIndex < frames.size() ) {
                currentFrame = frames.get(currentIndex);
                if( currentFrame.containsTime(time) ) {
                    currentTime = time;
                    return true;
                }
                currentIndex++;
            }
            // If we are exhausted at this point then playback is done.
            return false;
        }        
    }
}
