// Stand-in for com.simsilica.event.PlayerEntityEvent: a player's character entity and its
// connection, with the lifecycle event types the game publishes.
package com.simsilica.event;

import com.google.common.base.MoreObjects;
import com.jme3.network.HostedConnection;
import com.simsilica.es.EntityId;

public class PlayerEntityEvent {

    public static final EventType<PlayerEntityEvent> playerEntityCreated = EventType.create("PlayerEntityCreated", PlayerEntityEvent.class);
    public static final EventType<PlayerEntityEvent> playerEntityJoining = EventType.create("PlayerEntityJoining", PlayerEntityEvent.class);
    public static final EventType<PlayerEntityEvent> playerEntityJoined = EventType.create("PlayerEntityJoined", PlayerEntityEvent.class);
    public static final EventType<PlayerEntityEvent> playerEntityLeaving = EventType.create("PlayerEntityLeaving", PlayerEntityEvent.class);
    public static final EventType<PlayerEntityEvent> playerEntityLeft = EventType.create("PlayerEntityLeft", PlayerEntityEvent.class);

    private final EntityId entityId;
    private final HostedConnection connection;

    public PlayerEntityEvent( EntityId entityId, HostedConnection connection ) {
        this.entityId = entityId;
        this.connection = connection;
    }

    public EntityId getEntityId() {
        return entityId;
    }

    public HostedConnection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).omitNullValues()
                .add("entityId", entityId).add("connection", connection).toString();
    }
}
