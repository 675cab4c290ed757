// Stand-in for crig.es LayerConfig: one animation layer, the joints it drives (null = all)
// and the actions it may play.
package com.simsilica.crig.es;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

public class LayerConfig {

    private String jointMask;
    private String[] actions;

    private LayerConfig() {
    }

    public LayerConfig( String jointMask, String[] actions ) {
        this.jointMask = jointMask;
        this.actions = actions;
    }

    public String getJointMask() {
        return jointMask;
    }

    public String[] getActions() {
        return actions;
    }

    public boolean hasAction( String action ) {
        return actions != null && Arrays.asList(actions).contains(action);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("jointMask", jointMask).add("actions", Arrays.toString(actions)).toString();
    }
}
