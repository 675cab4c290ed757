// Stand-in for the world engine's per-tile column states: which of a tile's columns are
// dirty (differ from what the tile images alone describe), by tile-local column id.
package com.simsilica.mworld.tile;

import com.google.common.base.MoreObjects;
import com.simsilica.mworld.TileId;

import java.util.Set;
import java.util.TreeSet;

public class ColumnStates {
    private final TileId tileId;
    private final Set<Short> dirty = new TreeSet<>();

    public ColumnStates( TileId tileId ) {
        this.tileId = tileId;
    }

    public TileId getTileId() {
        return tileId;
    }

    /** Marks the column dirty; true when it was not dirty before. */
    public synchronized boolean markDirty( short columnId ) {
        return dirty.add(columnId);
    }

    public synchronized boolean isDirty( short columnId ) {
        return dirty.contains(columnId);
    }

    public synchronized Set<Short> getDirtyIds() {
        return new TreeSet<>(dirty);
    }

    @Override
    public synchronized String toString() {
        return MoreObjects.toStringHelper(this).add("tileId", tileId).add("dirty", dirty.size()).toString();
    }
}
