// Stand-in for the CreatedBy component: the entity (user, world) that created this one.
package com.simsilica.es;

import com.google.common.base.MoreObjects;
import java.util.Objects;

public class CreatedBy implements EntityComponent, PersistentComponent {
    private EntityId creatorId;

    private CreatedBy() {
    }

    public CreatedBy( EntityId creatorId ) {
        this.creatorId = creatorId;
    }

    public EntityId getCreatorId() {
        return creatorId;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof CreatedBy && Objects.equals(((CreatedBy)o).creatorId, creatorId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(creatorId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("creatorId", creatorId).toString();
    }
}
