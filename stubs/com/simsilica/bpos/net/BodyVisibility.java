// Stand-in for the body visibility rule: a connection sees an entity's BodyPosition only when
// its NetworkStateListener knows that object (or it is the connection's own object).
package com.simsilica.bpos.net;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.server.ComponentVisibility;
import com.simsilica.ethereal.NetworkStateListener;

public class BodyVisibility implements ComponentVisibility {

    private final NetworkStateListener listener;

    public BodyVisibility( NetworkStateListener listener ) {
        this.listener = listener;
    }

    @Override
    public Class<? extends EntityComponent> getComponentType() {
        return BodyPosition.class;
    }

    @Override
    public boolean isVisible( EntityId entity, EntityComponent component ) {
        return listener.isKnown(entity.getId());
    }
}
