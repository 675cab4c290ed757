// Stand-in for a per-connection visibility rule: decides which components of one type a
// hosted connection may see through the remote entity data.
package com.simsilica.es.server;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

public interface ComponentVisibility {
    Class<? extends EntityComponent> getComponentType();

    boolean isVisible( EntityId entity, EntityComponent component );
}
