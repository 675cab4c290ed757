// Stand-in for the world engine's block ray iterator. Here it only holds the Intersection
// type: the ray walks (physics picks) produce Iterator<BlockIterator.Intersection>.
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

public final class BlockIterator {

    private BlockIterator() {
    }

    /**
     *  A hit: the world cell that was hit and the world point where the ray entered it.
     */
    public static class Intersection {
        private final Vec3i cell;
        private final Vec3d point;

        public Intersection( Vec3i cell, Vec3d point ) {
            this.cell = cell;
            this.point = point;
        }

        public Vec3i getCell() {
            return cell;
        }

        public Vec3d getPoint() {
            return point;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("cell", cell).add("point", point).toString();
        }
    }
}
