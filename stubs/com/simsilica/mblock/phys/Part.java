// Stand-in for mblock.phys Part: one piece of a shape with a pose relative to its parent
// Group and its own geometry, kept as a local box, a volume and a center of volume.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;

public class Part {

    private final String name;
    private Group parent;
    private final Vec3d localPosition = new Vec3d();
    private final Quatd localOrientation = new Quatd();
    private final Vec3d min;
    private final Vec3d max;
    private final Vec3d center;
    private final double volume;

    /** A solid box part. */
    public Part( String name, Vec3d min, Vec3d max ) {
        this(name, min, max, new Vec3d((min.x + max.x) * 0.5, (min.y + max.y) * 0.5, (min.z + max.z) * 0.5),
             (max.x - min.x) * (max.y - min.y) * (max.z - min.z));
    }

    protected Part( String name, Vec3d min, Vec3d max, Vec3d center, double volume ) {
        this.name = name;
        this.min = min;
        this.max = max;
        this.center = center;
        this.volume = volume;
    }

    /** A sphere part centered on its origin. */
    public static Part sphere( String name, double radius ) {
        return new Part(name, new Vec3d(-radius, -radius, -radius), new Vec3d(radius, radius, radius),
                        new Vec3d(), 4.0 / 3.0 * Math.PI * radius * radius * radius);
    }

    /** A part made of the solid cells of the array, each cell scale units wide, corner at the origin. */
    public static Part fromCells( String name, CellArray cells, double scale ) {
        int count = 0;
        double cx = 0, cy = 0, cz = 0;
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = -1, y1 = -1, z1 = -1;
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    if( MaskUtils.getType(cells.getCell(x, y, z)) == 0 ) {
                        continue;
                    }
                    count++;
                    cx += x + 0.5;
                    cy += y + 0.5;
                    cz += z + 0.5;
                    x0 = Math.min(x0, x); y0 = Math.min(y0, y); z0 = Math.min(z0, z);
                    x1 = Math.max(x1, x); y1 = Math.max(y1, y); z1 = Math.max(z1, z);
                }
            }
        }
        if( count == 0 ) {
            // An empty array still takes up its own space, with a tiny volume
            Vec3d max = new Vec3d(cells.getSizeX() * scale, cells.getSizeY() * scale, cells.getSizeZ() * scale);
            return new Part(name, new Vec3d(), max, max.mult(0.5), 1e-6);
        }
        return new Part(name, new Vec3d(x0 * scale, y0 * scale, z0 * scale),
                        new Vec3d((x1 + 1) * scale, (y1 + 1) * scale, (z1 + 1) * scale),
                        new Vec3d(cx / count * scale, cy / count * scale, cz / count * scale),
                        count * scale * scale * scale);
    }

    public String getName() {
        return name;
    }

    public Group getParent() {
        return parent;
    }

    void setParent( Group parent ) {
        this.parent = parent;
    }

    public void setLocalPosition( Vec3d pos ) {
        localPosition.set(pos);
    }

    public Vec3d getLocalPosition() {
        return localPosition;
    }

    public void setLocalOrientation( Quatd rot ) {
        localOrientation.set(rot);
    }

    public Quatd getLocalOrientation() {
        return localOrientation;
    }

    public double getVolume() {
        return volume;
    }

    /** Adds this part's mass, posed by its local transform inside the parent's (pos, rot) frame. */
    protected void addMass( Vec3d pos, Quatd rot, MassProperties store ) {
        Quatd r = rot.mult(localOrientation);
        Vec3d p = pos.add(rot.mult(localPosition));
        store.add(volume, p.add(r.mult(center)));
    }

    /** Grows the box (min, max) to hold this part posed inside the parent's (pos, rot) frame. */
    protected void addBounds( Vec3d pos, Quatd rot, Vec3d bMin, Vec3d bMax ) {
        Quatd r = rot.mult(localOrientation);
        Vec3d p = pos.add(rot.mult(localPosition));
        for( int i = 0; i < 8; i++ ) {
            Vec3d c = new Vec3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y,
                                (i & 4) == 0 ? min.z : max.z);
            Vec3d w = p.add(r.mult(c));
            bMin.set(Math.min(bMin.x, w.x), Math.min(bMin.y, w.y), Math.min(bMin.z, w.z));
            bMax.set(Math.max(bMax.x, w.x), Math.max(bMax.y, w.y), Math.max(bMax.z, w.z));
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name).add("localPosition", localPosition)
                .add("min", min).add("max", max).add("volume", volume).toString();
    }
}
