// Stand-in for ext.mphys Mass: the mass of an entity's physical body (persistent component).
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

public class Mass implements EntityComponent, PersistentComponent {

    private double mass;

    private Mass() {
    }

    public Mass( double mass ) {
        this.mass = mass;
    }

    public double getMass() {
        return mass;
    }

    @Override
    public boolean equals( Object o ) {
        return o != null && o.getClass() == getClass() && ((Mass)o).mass == mass;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(mass);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("mass", mass).toString();
    }
}
