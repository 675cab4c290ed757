// Stand-in for the entity id: an immutable-by-convention long value type (crosses jME RMI).
package com.simsilica.es;

public class EntityId {
    private long id;

    protected EntityId() {
    }

    public EntityId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof EntityId && ((EntityId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "EntityId[" + id + "]";
    }
}
