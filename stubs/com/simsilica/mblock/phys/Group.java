// Stand-in for mblock.phys Group: a part made of child parts, each posed relative to it.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Group extends Part {

    private final List<Part> children = new CopyOnWriteArrayList<>();

    public Group( String name ) {
        super(name, new Vec3d(), new Vec3d(), new Vec3d(), 0);
    }

    public void addChild( Part child ) {
        if( child.getParent() != null ) {
            child.getParent().removeChild(child);
        }
        children.add(child);
        child.setParent(this);
    }

    public boolean removeChild( Part child ) {
        if( !children.remove(child) ) {
            return false;
        }
        child.setParent(null);
        return true;
    }

    public List<Part> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public double getVolume() {
        double sum = 0;
        for( Part p : children ) {
            sum += p.getVolume();
        }
        return sum;
    }

    @Override
    protected void addMass( Vec3d pos, Quatd rot, MassProperties store ) {
        Quatd r = rot.mult(getLocalOrientation());
        Vec3d p = pos.add(rot.mult(getLocalPosition()));
        for( Part child : children ) {
            child.addMass(p, r, store);
        }
    }

    @Override
    protected void addBounds( Vec3d pos, Quatd rot, Vec3d bMin, Vec3d bMax ) {
        Quatd r = rot.mult(getLocalOrientation());
        Vec3d p = pos.add(rot.mult(getLocalPosition()));
        for( Part child : children ) {
            child.addBounds(p, r, bMin, bMax);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", getName()).add("children", children).toString();
    }
}
