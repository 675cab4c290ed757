// Stand-in for a component change event: entity, component type and new value (null when removed).
package com.simsilica.es;

import com.google.common.base.MoreObjects;

public class EntityChange {
    private EntityId entityId;
    private Class type;
    private EntityComponent component;

    protected EntityChange() {
    }

    public EntityChange( EntityId entityId, Class type, EntityComponent component ) {
        this.entityId = entityId;
        this.type = type;
        this.component = component;
    }

    public EntityId getEntityId() {
        return entityId;
    }

    public Class getComponentType() {
        return type;
    }

    public EntityComponent getComponent() {
        return component;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("entityId", entityId)
                .add("type", type == null ? null : type.getSimpleName()).add("component", component).toString();
    }
}
