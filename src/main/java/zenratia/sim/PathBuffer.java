package zenratia.sim;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Maintains a series of PositionTransition3ds that
 *  represent a path.  The individualy frame times are
 *  normalized such that play-back always starts from
 *  0.
 */
public class PathBuffer {

    static Logger log = LoggerFactory.getLogger(PathBuffer.class);

    private List<PositionTransition3d> frames = new ArrayList<PositionTransition3d>();
 
    private PositionTransition3d lastFrame;
    private Long startTime = null; 

    /**
     * Frame times are stored relative to the first frame, so the first call always records a frame
     * at time 0 and later times are offsets from it.
     */
    public void addFrame( long time, Vec3d pos, Quatd rot ) {
        if( startTime == null ) {
            startTime = time;
            time = 0;
        } else {
            time -= startTime;
        }

        // Position and rotation are cloned because callers pass live body state that keeps
        // changing after this returns.
        PositionTransition3d frame = new PositionTransition3d(time, pos.clone(), rot.clone(), true);
        if( lastFrame != null ) {
            // Make sure the frames connect for convenience
            frame.setPreviousTransition(lastFrame);
        } 
        frames.add(frame);
        lastFrame = frame;
    }

    public long getDuration() {
        // lastFrame is non-null whenever startTime is set, because both are set by the first
        // addFrame call.
        return startTime == null ? 0 : lastFrame.getEndTime();
    }

    /**
     * This returns the live list, so players that hold it also see frames added later.
     */
    public List<PositionTransition3d> getFrames() {
        return frames;
    }
}
