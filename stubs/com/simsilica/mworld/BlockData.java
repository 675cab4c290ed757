// Stand-in for the world engine's block data: a named cell array (a building or other insert)
// with its anchor points.
package com.simsilica.mworld;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

public class BlockData {
    private final CellArray cells;
    private final String name;
    private final Vec3i[] anchors;

    public BlockData( CellArray cells, String name, Vec3i[] anchors ) {
        this.cells = cells;
        this.name = name;
        this.anchors = anchors == null ? new Vec3i[0] : anchors;
    }

    public CellArray getCells() {
        return cells;
    }

    public String getName() {
        return name;
    }

    public Vec3i[] getAnchors() {
        return anchors;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("anchors", anchors.length).toString();
    }
}
