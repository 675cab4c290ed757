// Stand-in for the Name component: a plain name, queried by Filters.fieldEquals(Name.class, "name", ...).
package com.simsilica.es;

import com.google.common.base.MoreObjects;
import java.util.Objects;

public class Name implements EntityComponent, PersistentComponent {
    private String name;

    private Name() {
    }

    public Name( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof Name && Objects.equals(((Name)o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).toString();
    }
}
