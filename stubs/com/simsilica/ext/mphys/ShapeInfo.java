// Stand-in for ext.mphys ShapeInfo: which shape an entity's body has, as a string-table id
// of the shape name plus a scale (persistent component).
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

public class ShapeInfo implements EntityComponent, PersistentComponent {

    private int shapeId;
    private double scale;

    private ShapeInfo() {
    }

    public ShapeInfo( int shapeId, double scale ) {
        this.shapeId = shapeId;
        this.scale = scale;
    }

    public static ShapeInfo create( String shapeName, double scale, EntityData ed ) {
        int id = ed.getStrings().getStringId(shapeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(shapeName, true);
        }
        return new ShapeInfo(id, scale);
    }

    public int getShapeId() {
        return shapeId;
    }

    public String getShapeName( EntityData ed ) {
        return ed.getStrings().getString(shapeId);
    }

    public double getScale() {
        return scale;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ShapeInfo other = (ShapeInfo)o;
        return other.shapeId == shapeId && other.scale == scale;
    }

    @Override
    public int hashCode() {
        return Objects.hash(shapeId, scale);
    }

    @Override
    public String toString() {
        return toString(null);
    }

    public String toString( EntityData ed ) {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add(ed == null ? "shapeId" : "shapeName", ed == null ? (Object)shapeId : getShapeName(ed))
                .add("scale", scale).toString();
    }
}
