// Stand-in for crig RigType: a rig definition read by RigProtocol (body size, attachment
// points, actions); every createShape() makes a new CharacterRig from it.
package com.simsilica.crig;

import com.google.common.base.MoreObjects;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.LinkedHashMap;
import java.util.Map;

public class RigType {

    /** An attachment point definition: position, rotation and swing at scale 1. */
    public static class PointDef {
        public final Vec3d position;
        public final Quatd rotation;
        public final double swing;

        public PointDef( Vec3d position, Quatd rotation, double swing ) {
            this.position = position;
            this.rotation = rotation;
            this.swing = swing;
        }
    }

    private String name;
    private Vec3d size;
    private final Map<String, PointDef> points = new LinkedHashMap<>();
    /** Action name -> {cycles per second at speed 1, swing weight}. */
    private final Map<String, double[]> actions = new LinkedHashMap<>();

    public RigType( String name, Vec3d size ) {
        this.name = name;
        this.size = size;
    }

    void setName( String name ) {
        this.name = name;
    }

    void setSize( Vec3d size ) {
        this.size = size;
    }

    public void addPoint( String pointName, PointDef def ) {
        points.put(pointName, def);
    }

    public void addAction( String action, double rate, double weight ) {
        actions.put(action, new double[] { rate, weight });
    }

    public String getName() {
        return name;
    }

    public Vec3d getSize() {
        return size;
    }

    public Map<String, PointDef> getPoints() {
        return points;
    }

    /** Returns {rate, weight} for the action or null when the rig does not have it. */
    public double[] getAction( String action ) {
        return actions.get(action);
    }

    public MBlockShape createShape( ShapeInfo info, Mass mass ) {
        return new CharacterRig(this, info.getScale());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name).add("size", size).add("points", points.keySet())
                .add("actions", actions.keySet()).toString();
    }
}
