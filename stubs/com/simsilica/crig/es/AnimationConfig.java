// Stand-in for crig.es AnimationConfig: the animation layers set up for a target entity.
package com.simsilica.crig.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.Arrays;

public class AnimationConfig implements EntityComponent {

    private EntityId target;
    private LayerConfig[] layers;

    private AnimationConfig() {
    }

    public AnimationConfig( EntityId target, LayerConfig[] layers ) {
        this.target = target;
        this.layers = layers;
    }

    public EntityId getTarget() {
        return target;
    }

    public LayerConfig[] getLayers() {
        return layers;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("target", target).add("layers", Arrays.toString(layers)).toString();
    }
}
