/*
 * Replays a PathBuffer against a caller-supplied clock, reading from the buffer's own frame list
 * rather than a copy. The first update() anchors the clock, and later updates subtract that
 * anchor. The search for the frame holding that time only moves forward, and
 * getPosition()/getRotation() interpolate within the current frame.
 */
package zenratia.sim;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathPlayer {

    static Logger log = LoggerFactory.getLogger(PathPlayer.class);

    private PathBuffer buffer;
    private List<PositionTransition3d> frames = new ArrayList<PositionTransition3d>();

    private PositionTransition3d currentFrame;

    private Long startTime = null; 
    private long currentTime;
    private int currentIndex;
    
    public PathPlayer( PathBuffer buffer ) {
        this.buffer = buffer;
        this.frames = buffer.getFrames();
        currentTime = 0;
        currentIndex = 0;
        // An empty buffer makes this get(0) throw IndexOutOfBoundsException, so at least one frame
        // must be recorded first.
        currentFrame = frames.get(currentIndex);
    }


    /**
     * This is the only way back to earlier frames, because update() never decrements currentIndex.
     */
    public void restart() {
        startTime = null;
        currentTime = 0;
        currentIndex = 0;
        currentFrame = frames.get(currentIndex);
    }

    public void update( long time ) {
        if( startTime == null ) {
            startTime = time;
            // For example, update(1000) then update(1500) gives currentTime 0 and then 500.
            time = 0;    
        } else {
            time -= startTime;
        }

        currentTime = time;

        if( currentFrame.containsTime(currentTime) ) {
            return;
        }

        // Else find the frame when we started
        while( currentIndex < frames.size() ) {
            currentFrame = frames.get(currentIndex);
            if( currentFrame.containsTime(currentTime) ) {
                break;
            }
            currentIndex++;
        }
        // If we are exhausted at this point then oh well, we
        // just hang on to the last frame.
    }

    public Vec3d getPosition() {
        return currentFrame == null ? null : currentFrame.getPosition(currentTime, true);           
    }

    public Quatd getRotation() {
        return currentFrame == null ? null : currentFrame.getRotation(currentTime, true);           
    }
}
