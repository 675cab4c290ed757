// Stand-in for crig.sim AnimPump: keeps a rig's current action and speed and advances its
// phase each update, handing the pose to the RigShape (RigShape.update() applies it).
package com.simsilica.crig.sim;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.es.LayerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnimPump {

    static Logger log = LoggerFactory.getLogger(AnimPump.class);

    private final RigShape rig;
    private final LayerConfig[] layers;
    private String action;
    private double speed;
    private double phase;

    /** layers may be null: then any action the rig has may play. */
    public AnimPump( RigShape rig, LayerConfig[] layers ) {
        this.rig = rig;
        this.layers = layers;
    }

    public void setCurrentAction( String action, double speed ) {
        if( !allowed(action) ) {
            log.warn("No layer plays action:" + action);
            return;
        }
        if( !action.equals(this.action) ) {
            phase = 0;
        }
        this.action = action;
        this.speed = speed;
        pose();
    }

    public String getCurrentAction() {
        return action;
    }

    public double getSpeed() {
        return speed;
    }

    public double getPhase() {
        return phase;
    }

    /** Advances the current action by step seconds; negative speeds play it backwards. */
    public void update( double step ) {
        double[] a = action == null ? null : rig.getRigType().getAction(action);
        if( a != null ) {
            phase += step * speed * a[0];
            phase -= Math.floor(phase);
        }
        pose();
    }

    private void pose() {
        double[] a = action == null ? null : rig.getRigType().getAction(action);
        rig.setPose(action, phase, a == null ? 0 : a[1]);
    }

    private boolean allowed( String name ) {
        if( layers == null ) {
            return true;
        }
        for( LayerConfig layer : layers ) {
            if( layer.hasAction(name) ) {
                return true;
            }
        }
        return false;
    }
}
